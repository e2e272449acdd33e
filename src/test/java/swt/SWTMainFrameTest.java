/*
 * Drives the real window end to end. start runs Main on a daemon thread, sends HTTP traffic
 * through a proxy setting to a local GsiSite server, finds the SWTMainFrame thread and picks the
 * first Text, List, Button and ToolBar in the shell. Every widget access goes through ui, which
 * runs the code synchronously on the SWT display thread. All tests share this one window, its
 * loaded maps, the server's archive map and the files under data/cache, so state left by one test
 * is seen by the next.
 */
package swt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;

import gsi.GsiSite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.BeforeClass;
import org.junit.Test;

/** swt.Mainで起動したウィンドウを操作するテストです。 */
public class SWTMainFrameTest {

  static SWTMainFrame frame;
  static Shell shell;
  static Text searchText;
  static List resultList;
  static Button loadButton;
  static Map<String, byte[]> archives;
  static ToolItem[] tools;

  @BeforeClass
  public static void start() throws Exception {
    // The archive map is kept because the server looks it up on each request, so a test can add
    // entries later.
    archives = GsiSite.build();
    System.setProperty("http.proxyHost", "127.0.0.1");
    // Port 0 lets the server take a free port, which is read back from its address; the stub
    // answers proxy requests by the URL path.
    System.setProperty("http.proxyPort", "" + GsiSite.serve(0, archives).getAddress().getPort());
    // Main.main never returns, so it runs on a daemon thread that does not keep the JVM alive; an
    // interrupt just ends it.
    Thread main = new Thread() {
      public void run() {
        try {
          Main.main(new String[0]);
        } catch (InterruptedException e) {
        }
      }
    };
    main.setDaemon(true);
    main.start();
    // The frame is found by scanning live threads for an SWTMainFrame and polling until one exists
    // and reports ready; setup waits forever if that never happens.
    while (frame == null || !frame.isReady()) {
      Thread.sleep(100);
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread instanceof SWTMainFrame) {
          frame = (SWTMainFrame) thread;
        }
      }
    }
    ui(new Runnable() {
      public void run() {
        shell = frame.getCanvas().getShell();
        searchText = (Text) find(shell, Text.class);
        resultList = (List) find(shell, List.class);
        loadButton = (Button) find(shell, Button.class);
        tools = ((ToolBar) find(shell, ToolBar.class)).getItems();
      }
    });
  }

  static void ui(Runnable runnable) {
    frame.getCanvas().getDisplay().syncExec(runnable);
  }

  /**
   * Searches depth first and returns the first match, checking a child before its descendants;
   * gives null if there is none.
   */
  static Control find(Composite parent, Class<?> type) {
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        return child;
      }
      Control found = child instanceof Composite ? find((Composite) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** 検索し、結果の項目と選択されている項目を返します。 */
  static String[][] search(final String keyword) {
    // The array lets the runnable on the UI thread hand back the items and the selection; syncExec
    // returns only after it has run.
    final String[][] result = new String[2][];
    ui(new Runnable() {
      public void run() {
        searchText.setText(keyword);
        result[0] = resultList.getItems();
        result[1] = resultList.getSelection();
      }
    });
    return result;
  }

  /** 検索結果の項目を選択して、読み込みボタンを押します。 */
  static void load(final int... indices) {
    ui(new Runnable() {
      public void run() {
        resultList.deselectAll();
        resultList.select(indices);
        loadButton.notifyListeners(SWT.Selection, new Event());
      }
    });
  }

  static void send(final int type, final int button, final int stateMask, final int x, final int y) {
    ui(new Runnable() {
      public void run() {
        Event event = new Event();
        event.button = button;
        event.stateMask = stateMask;
        event.x = x;
        event.y = y;
        frame.getCanvas().notifyListeners(type, event);
      }
    });
  }

  static void select(final Object item) {
    ui(new Runnable() {
      public void run() {
        if (item instanceof MenuItem) {
          ((MenuItem) item).setSelection(true);
        } else {
          ((ToolItem) item).setSelection(true);
        }
        ((org.eclipse.swt.widgets.Widget) item).notifyListeners(SWT.Selection, new Event());
      }
    });
  }

  /** キャンバスの黒い画素の数を返します。 */
  static int blackPixels() {
    final int[] count = new int[1];
    ui(new Runnable() {
      public void run() {
        GC gc = new GC(frame.getCanvas());
        Image image = new Image(gc.getDevice(), frame.getCanvas().getClientArea());
        gc.copyArea(image, 0, 0);
        ImageData data = image.getImageData();
        for (int y = 0; y < data.height; y++) {
          for (int x = 0; x < data.width; x++) {
            count[0] += data.getPixel(x, y) == 0 ? 1 : 0;
          }
        }
        image.dispose();
        gc.dispose();
      }
    });
    return count[0];
  }

  @Test
  public void windowHasMenusToolsAndLoadTab() {
    ui(new Runnable() {
      public void run() {
        assertEquals("Map", shell.getText());
        MenuItem[] menus = shell.getMenuBar().getItems();
        assertEquals("ファイル(&F)", menus[0].getText());
        assertEquals("ツール(&T)", menus[1].getText());
        assertEquals("読み込み", ((TabFolder) find(shell, TabFolder.class)).getItem(0).getText());
        assertEquals("読み込み(&L)", loadButton.getText());
        assertTrue(frame.getCanvas().getVerticalBar() != null);
        assertEquals("手(&H)", tools[0].getText());
        assertEquals("拡大(&Z)", tools[1].getText());
        MenuItem[] toolMenu = menus[1].getMenu().getItems();
        // Choosing a tool in the menu must check the matching tool button and uncheck the other,
        // and the reverse must hold too.
        select(toolMenu[1]);
        assertTrue(tools[1].getSelection() && !tools[0].getSelection());
        assertEquals(SWTMainFrame.Tool.ZOOM, frame.tool);
        select(tools[0]);
        assertTrue(toolMenu[0].getSelection() && !toolMenu[1].getSelection());
        assertEquals(SWTMainFrame.Tool.HAND, frame.tool);
      }
    });
  }

  @Test
  public void searchListsMatchingCities() {
    String[][] result = search("区");
    assertArrayEquals(
      new String[] {"東京都千代田区", "東京都中央区", "東京都港区", "神奈川県横浜市西区"}, result[0]);
    assertEquals(0, result[1].length);
    assertArrayEquals(new String[] {"神奈川県鎌倉市"}, search("鎌倉")[1]);
    assertEquals(3, search("東京都")[0].length);
    assertEquals(3, search("")[0].length);
    assertEquals(0, search("大阪")[0].length);
  }

  @Test
  public void loadDownloadsUnpacksAndDrawsCities() throws Exception {
    // Loading with nothing selected adds no sheets, and after a repaint the canvas has no black
    // pixels.
    load();
    assertTrue(frame.maps.isEmpty());
    frame.repaint();
    Thread.sleep(300);
    assertEquals(0, blackPixels());

    File cached = new File("data/cache/14/14204.lzh");
    // The cached archive is deleted first, so this load has to download it.
    cached.delete();
    search("鎌倉");
    load(0);
    assertTrue(cached.exists());
    assertEquals(new HashSet<String>(Arrays.asList("14ma204", "14mb204")), frame.maps.keySet());
    // 4,000m x 1,500mの範囲がキャンバスの幅に収まります。
    assertEquals(frame.getCanvasSize().width / 4000.0, frame.panel.getZoom(), 1e-9);
    // Waits for Main's 100 ms poll to repaint and clear the flag.
    Thread.sleep(1000);
    assertFalse(frame.panel.isNeedsRepaint());
    assertTrue(blackPixels() > 100);

    // After the time is set to 0, a second load leaves it at 0, so a cached archive is not fetched
    // again, and the sheets are not added twice.
    cached.setLastModified(0);
    load(0);
    assertEquals(0, cached.lastModified());
    assertEquals(2, frame.maps.size());

    search("区");
    // The stub gives each odd row of the list a third sheet, so the second city has three 2000 m
    // sheets side by side and the range is 6000 m wide.
    load(0, 1);
    assertTrue(frame.maps.keySet().containsAll(
      Arrays.asList("13ma101", "13mb101", "13ma102", "13mb102", "13mc102")));
    assertEquals(frame.getCanvasSize().width / 6000.0, frame.panel.getZoom(), 1e-9);
  }

  @Test
  public void dragPansAndClicksAndScrollBarZoom() throws Exception {
    search("鎌倉");
    load(0);
    select(tools[0]);
    double offsetX = frame.panel.getOffsetX();
    double offsetY = frame.panel.getOffsetY();
    send(SWT.MouseDown, 1, 0, 100, 100);
    send(SWT.MouseMove, 0, SWT.BUTTON1, 110, 95);
    send(SWT.MouseUp, 1, 0, 110, 95);
    // Dragging 10 px right and 5 px up moves the offset by -10 and +5, so the map follows the
    // mouse.
    assertEquals(offsetX - 10, frame.panel.getOffsetX(), 1e-9);
    assertEquals(offsetY + 5, frame.panel.getOffsetY(), 1e-9);

    select(tools[1]);
    double zoom = frame.panel.getZoom();
    // mapX is the map x under screen x 50; a left click doubles the zoom and keeps that point
    // under the cursor, and a right click brings the zoom back.
    double mapX = (frame.panel.getOffsetX() + 50) / zoom;
    send(SWT.MouseEnter, 0, 0, 50, 60);
    send(SWT.MouseMove, 0, 0, 50, 60);
    send(SWT.MouseDown, 1, 0, 50, 60);
    assertEquals(2 * zoom, frame.panel.getZoom(), 1e-9);
    assertEquals(mapX, (frame.panel.getOffsetX() + 50) / frame.panel.getZoom(), 1e-6);
    send(SWT.MouseDown, 3, 0, 50, 60);
    assertEquals(zoom, frame.panel.getZoom(), 1e-9);

    send(SWT.MouseExit, 0, 0, 50, 60);
    ui(new Runnable() {
      public void run() {
        frame.getCanvas().getVerticalBar().setSelection(50);
        frame.getCanvas().getVerticalBar().notifyListeners(SWT.Selection, new Event());
      }
    });
    assertEquals(5 * frame.panel.getMinZoom(), frame.panel.getZoom(), 1e-9);
    // Puts the hand tool back for the later tests that share this window.
    select(tools[0]);
  }

  @Test
  public void archiveEntryOutsideThePrefectureIsNotWritten() throws Exception {
    File outside = new File("data/cache/x");
    outside.delete();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    LhaOutputStream out = new LhaOutputStream(bytes);
    GsiSite.put(out, "../x", "x");
    out.close();
    // The new archive for 港区 holds an entry ../x, which from data/cache/13 would land at
    // data/cache/x.
    archives.put("/lzh/13/13103.lzh", bytes.toByteArray());
    search("港区");
    load(0);
    assertFalse(outside.exists());
  }
}
