/*
 * Lets AWT drawing reach an SWT GC in three steps per paint: prepareRendering makes an RGB image
 * the size of the GC's clipping area, the caller draws through getGraphics2D in canvas
 * coordinates, and render copies the pixels into an SWT image drawn at the clipping origin.
 */
package swt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

/** AWTのGraphics2Dで描いた画像を、SWTのGCに描画するクラスです。 */
public class Graphics2DRenderer {

  /** 描画先のAWTの画像です。 */
  private BufferedImage image;

  /** 画像に描画するGraphics2Dです。 */
  private Graphics2D graphics2D;

  /** 描画する領域です。 */
  private Rectangle clipping;

  /**
   * GCのクリッピング領域の大きさの画像と、キャンバスの座標で描画するGraphics2Dを用意します。
   *
   * @param gc 描画先のGC。
   */
  public void prepareRendering(GC gc) {
    this.clipping = gc.getClipping();
    this.image =
      new BufferedImage(
        this.clipping.width, this.clipping.height, BufferedImage.TYPE_INT_RGB);
    this.graphics2D = this.image.createGraphics();
    // Moves the clipping origin to image pixel (0,0), so anything drawn outside the clip falls off
    // the image.
    this.graphics2D.translate(-this.clipping.x, -this.clipping.y);
  }

  /**
   * 描画に使うGraphics2Dを取得します。
   *
   * @return Graphics2D。
   */
  public Graphics2D getGraphics2D() {
    return this.graphics2D;
  }

  /**
   * 画像をGCのクリッピング領域に描画します。
   *
   * @param gc 描画先のGC。
   */
  public void render(GC gc) {
    this.graphics2D.dispose();
    int width = this.clipping.width;
    // TYPE_INT_RGB keeps one 0xRRGGBB int per pixel in a DataBufferInt, which is why this cast
    // holds and why the palette masks are red, green and blue.
    int[] pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
    ImageData data =
      new ImageData(
        width, this.clipping.height, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
    for (int y = 0; y < this.clipping.height; y++) {
      data.setPixels(0, y, width, pixels, y * width);
    }
    Image swtImage = new Image(gc.getDevice(), data);
    gc.drawImage(swtImage, this.clipping.x, this.clipping.y);
    swtImage.dispose();
  }
}
