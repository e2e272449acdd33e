/*
 * Reads one map sheet into a single GeneralPath. The constructor takes every directory directly
 * under baseDir whose name matches the sheet name in any case, loadDirectory walks it recursively,
 * and loadArc adds each arc as its own subpath. Coordinates are turned so x points east and y
 * south, and the bounds are taken once, after all files are read.
 */
package map;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 1枚の図郭の地図データを保持するクラスです。
 *
 * <p>座標は平面直角座標系のメートルを、東をx、南をyとして持ちます。
 */
public class MapData {

  /** 図郭の線です。 */
  private final GeneralPath lines;

  /** 図郭の範囲です。 */
  private final Rectangle2D bounds;

  /**
   * 図郭のディレクトリにある全ての.ARCファイルを読み込みます。
   *
   * @param baseDir 図郭のディレクトリがあるディレクトリ。
   * @param mapName 図郭名。ディレクトリ名の大文字と小文字は区別しません。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public MapData(String baseDir, String mapName) throws IOException {
    this.lines = new GeneralPath();
    // listFiles gives null when baseDir is not a readable directory, which makes this loop throw
    // NullPointerException; if several entries match in different case, all of them feed the same
    // path.
    for (File dir : new File(baseDir).listFiles()) {
      if (dir.getName().equalsIgnoreCase(mapName)) {
        this.loadDirectory(dir);
      }
    }
    this.bounds = this.lines.getBounds2D();
  }

  /**
   * ディレクトリとそのサブディレクトリにある.ARCファイルを読み込みます。
   *
   * @param dir ディレクトリ。
   * @throws IOException 入出力エラーが発生した場合。
   */
  private void loadDirectory(File dir) throws IOException {
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        this.loadDirectory(file);
      } else if (file.getName().toUpperCase().endsWith(".ARC")) {
        this.loadArc(file);
      }
    }
  }

  /**
   * .ARCファイルの弧を読み込みます。
   *
   * <p>弧は、最初の項目がLで最後の項目が点の数Nの行と、それに続くN行の「X,Y」です。
   *
   * @param file .ARCファイル。
   * @throws IOException 入出力エラーが発生した場合。
   */
  private void loadArc(File file) throws IOException {
    BufferedReader reader =
      new BufferedReader(new InputStreamReader(new FileInputStream(file), "Shift_JIS"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split(",");
        if (fields[0].trim().equals("L")) {
          // Only the last field is the count, so both "L,1,2" and "L,道路,1,2" give two points;
          // other lines, such as H headers and their coordinate lines, are skipped one by one.
          int count = Integer.parseInt(fields[fields.length - 1].trim());
          for (int i = 0; i < count; i++) {
            String[] point = reader.readLine().split(",");
            // Xは北向き、Yは東向きなので、東をx、南をyにします。
            float x = Float.parseFloat(point[1].trim());
            // For "1500.00, 1000.00" this gives x=1000 and y=-1500.
            float y = -Float.parseFloat(point[0].trim());
            if (i == 0) {
              this.lines.moveTo(x, y);
            } else {
              this.lines.lineTo(x, y);
            }
          }
        }
      }
    } finally {
      reader.close();
    }
  }

  /**
   * 図郭の線を取得します。
   *
   * @return 図郭の線。
   */
  public GeneralPath getLines() {
    return this.lines;
  }

  /**
   * 図郭の範囲を取得します。
   *
   * @return 図郭の範囲。
   */
  public Rectangle2D getBounds() {
    return this.bounds;
  }
}
