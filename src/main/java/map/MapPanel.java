/*
 * Draws the sheets of a shared map using a view kept as a zoom in pixels per metre and a pixel
 * offset, so a sheet point (x, y) appears at (x*zoom - offsetX, y*zoom - offsetY). The map is the
 * caller's own object, so sheets put into it later are drawn too. setSWTSize must come before
 * drawMap, zoomAutomaticaly and moveToCenter, which read the canvas size, and setMinMaxXY must
 * come before the last two, which read the range. needsRepaint is only a flag that the polling
 * loop in Main reads and clears.
 */
package map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Map;

/**
 * 地図を描画するパネルです。
 *
 * <p>地図上の点は、座標に倍率を掛けて表示位置を引いた位置に描画されます。
 */
public class MapPanel {

  /** マップデータです。 */
  private final Map<String, MapData> maps;

  /** 表示倍率（ピクセル毎メートル）です。 */
  private double zoom;

  /** 最小の表示倍率です。 */
  private double minZoom;

  /** 横方向の表示位置（ピクセル）です。 */
  private double offsetX;

  /** 縦方向の表示位置（ピクセル）です。 */
  private double offsetY;

  /** 地図の範囲の最小のx座標です。 */
  private double minX;

  /** 地図の範囲の最小のy座標です。 */
  private double minY;

  /** 地図の範囲の最大のx座標です。 */
  private double maxX;

  /** 地図の範囲の最大のy座標です。 */
  private double maxY;

  /** キャンバスの大きさです。 */
  private Dimension swtSize;

  /** 再描画が必要ならtrueになります。 */
  private boolean needsRepaint;

  /**
   * コンストラクタです。
   *
   * @param maps 地図です。
   */
  public MapPanel(Map<String, MapData> maps) {
    this.maps = maps;
    this.zoom = 1;
    this.minZoom = 1;
  }

  /**
   * キャンバスに地図を描画します。
   *
   * @param margin 余白（ピクセル）。キャンバスからこれより離れた図郭は描画しません。
   * @param g 描画対象。
   */
  public void drawMap(int margin, Graphics2D g) {
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, this.swtSize.width, this.swtSize.height);
    g.setColor(Color.BLACK);
    AffineTransform transform =
      new AffineTransform(this.zoom, 0, 0, this.zoom, -this.offsetX, -this.offsetY);
    // A sheet is skipped when its transformed bounds lie wholly more than margin pixels outside
    // the canvas; testing the bounds first saves transforming its lines.
    Rectangle2D visible =
      new Rectangle2D.Double(
        -margin, -margin, this.swtSize.width + 2 * margin, this.swtSize.height + 2 * margin);
    for (MapData map : this.maps.values()) {
      if (transform.createTransformedShape(map.getBounds()).intersects(visible)) {
        g.draw(transform.createTransformedShape(map.getLines()));
      }
    }
  }

  /**
   * 図郭の範囲から、地図の範囲を求めます。
   *
   * @param mapNames 図郭名。
   */
  public void setMinMaxXY(Collection<String> mapNames) {
    // Starting from the infinities lets the first sheet set all four values; an empty collection
    // leaves them infinite, and a name missing from the map throws NullPointerException at get.
    this.minX = Double.POSITIVE_INFINITY;
    this.minY = Double.POSITIVE_INFINITY;
    this.maxX = Double.NEGATIVE_INFINITY;
    this.maxY = Double.NEGATIVE_INFINITY;
    for (String mapName : mapNames) {
      Rectangle2D bounds = this.maps.get(mapName).getBounds();
      this.minX = Math.min(this.minX, bounds.getMinX());
      this.minY = Math.min(this.minY, bounds.getMinY());
      this.maxX = Math.max(this.maxX, bounds.getMaxX());
      this.maxY = Math.max(this.maxY, bounds.getMaxY());
    }
  }

  /** 地図の範囲がキャンバスにちょうど収まる倍率を、表示倍率と最小の表示倍率にします。 */
  public void zoomAutomaticaly() {
    // The smaller ratio makes both directions fit: a 400×150 canvas and a 2000×1500 m range give
    // min(0.2, 0.1) = 0.1.
    this.zoom =
      Math.min(
        this.swtSize.width / (this.maxX - this.minX),
        this.swtSize.height / (this.maxY - this.minY));
    this.minZoom = this.zoom;
  }

  /** 地図の範囲の中心をキャンバスの中心に表示します。 */
  public void moveToCenter() {
    // With zoom 0.1 and x from 0 to 2000, the centre at 1000 m lands at 100 px, minus half the
    // width 200, so offsetX = -100; y from -1500 to 0 gives -75 - 75 = -150.
    this.offsetX = (this.minX + this.maxX) / 2 * this.zoom - this.swtSize.width / 2.0;
    this.offsetY = (this.minY + this.maxY) / 2 * this.zoom - this.swtSize.height / 2.0;
  }

  /** 再描画を要求します。 */
  public void repaint() {
    this.needsRepaint = true;
  }

  /**
   * 再描画が必要かを設定します。
   *
   * @param needsRepaint 再描画が必要か否か。
   */
  public void setNeedsRepaint(boolean needsRepaint) {
    this.needsRepaint = needsRepaint;
  }

  /**
   * 再描画が必要か否かを返します。
   *
   * @return 再描画が必要ならtrue、そうでないとfalse。
   */
  public boolean isNeedsRepaint() {
    return this.needsRepaint;
  }

  /**
   * キャンバスの大きさを設定します。
   *
   * @param swtSize キャンバスの大きさ。
   */
  public void setSWTSize(Dimension swtSize) {
    this.swtSize = swtSize;
  }

  /**
   * 表示位置を設定します。
   *
   * @param offsetX 横方向の表示位置（ピクセル）。
   * @param offsetY 縦方向の表示位置（ピクセル）。
   */
  public void setOffset(double offsetX, double offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  /**
   * 横方向の表示位置を取得します。
   *
   * @return 横方向の表示位置（ピクセル）。
   */
  public double getOffsetX() {
    return this.offsetX;
  }

  /**
   * 縦方向の表示位置を取得します。
   *
   * @return 縦方向の表示位置（ピクセル）。
   */
  public double getOffsetY() {
    return this.offsetY;
  }

  /**
   * 表示倍率を取得します。
   *
   * @return 表示倍率（ピクセル毎メートル）。
   */
  public double getZoom() {
    return this.zoom;
  }

  /**
   * 表示倍率を設定します。
   *
   * @param zoom 表示倍率（ピクセル毎メートル）。
   */
  public void setZoom(double zoom) {
    this.zoom = zoom;
  }

  /**
   * 最小の表示倍率を取得します。
   *
   * @return 最小の表示倍率（ピクセル毎メートル）。
   */
  public double getMinZoom() {
    return this.minZoom;
  }
}
