/*
 * Starts the map window and polls every 100 ms, repainting when the frame is ready and it reports
 * a change or the panel asked for a repaint.
 */
package swt;

import java.util.HashMap;
import java.util.Map;

import map.MapData;
import map.MapPanel;

/** 地図を表示するウィンドウを起動するクラスです。 */
public class Main {

  /**
   * ウィンドウを起動し、地図が変更されたら再描画します。
   *
   * @param args 使用しません。
   * @throws InterruptedException 割り込まれた場合。
   */
  public static void main(String[] args) throws InterruptedException {
    Map<String, MapData> maps = new HashMap<String, MapData>();
    MapPanel panel = new MapPanel(maps);
    SWTMainFrame frame = new SWTMainFrame(maps, panel);
    frame.start();
    while (true) {
      Thread.sleep(100);
      if (frame.isReady() && (frame.isChanged() || panel.isNeedsRepaint())) {
        // Both flags are cleared before repainting, so a request made during the repaint is kept
        // for the next round.
        frame.setChanged(false);
        panel.setNeedsRepaint(false);
        frame.repaint();
      }
    }
  }
}
