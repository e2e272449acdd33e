/*
 * Checks MapData parsing and MapPanel fitting, centring and drawing on one sheet written into a
 * temporary folder in Shift_JIS, the encoding MapData reads.
 */
package map;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MapDataとMapPanelのテストです。 */
public class MapTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("Shift_JIS"));
    out.close();
  }

  /** 北端X=1500、南端X=0、西端Y=0、東端Y=2000の図郭を読み込みます。 */
  MapData sheet() throws Exception {
    // The H header and its coordinate line are ignored; the L arc gives the points (0,0) and
    // (x=1000, y=-1500).
    write(new File(folder.getRoot(), "07MD623/GYOUSEI/GYOUSEI.ARC"),
      "H,行政界,1\r\n  9000.00,  9000.00\r\n"
        + "L,1,2\r\n     0.00,     0.00\r\n  1500.00,  1000.00\r\n");
    write(new File(folder.getRoot(), "07MD623/ROAD/SUB/ROADNTWK.ARC"),
      "L,道路,1,2\r\n   750.00,     0.00\r\n   750.00,  2000.00\r\n");
    // NOTE.TXT holds an arc line but does not end in .ARC, so its 9000 m point must stay out of
    // the bounds.
    write(new File(folder.getRoot(), "07MD623/ROAD/NOTE.TXT"), "L,1,1\r\n9000,9000\r\n");
    return new MapData(folder.getRoot().getPath(), "07md623");
  }

  @Test
  public void mapDataReadsArcsOfTheSheetWhateverTheCase() throws Exception {
    // The road at X=750 spans x from 0 to 2000, and the boundary spans y from -1500 to 0.
    assertEquals(new Rectangle2D.Double(0, -1500, 2000, 1500), this.sheet().getBounds());
  }

  @Test
  public void panelFitsCentresAndDrawsTheSheets() throws Exception {
    Map<String, MapData> maps = new HashMap<String, MapData>();
    maps.put("07md623", this.sheet());
    MapPanel panel = new MapPanel(maps);
    panel.setSWTSize(new Dimension(400, 150));
    panel.setMinMaxXY(Collections.singleton("07md623"));
    panel.zoomAutomaticaly();
    panel.moveToCenter();
    assertEquals(0.1, panel.getMinZoom(), 1e-9);
    assertEquals(-100, panel.getOffsetX(), 1e-9);
    assertEquals(-150, panel.getOffsetY(), 1e-9);

    BufferedImage image = new BufferedImage(400, 150, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    panel.drawMap(200, g);
    // 道路は(100,75)から(300,75)まで、斜めの線は(100,150)から(200,0)までです。
    assertEquals(0xFFFFFF, image.getRGB(120, 100) & 0xFFFFFF);
    assertEquals(0, image.getRGB(250, 75) & 0xFFFFFF);
    // (140,90) lies on the diagonal, whose y at x=140 is 150 - 60 = 90; (120,100) is off both
    // lines and keeps the white background.
    assertEquals(0, image.getRGB(140, 90) & 0xFFFFFF);
  }
}
