/*
 * Holds two static helpers: loadFileList turns the UTF-8 city list into prefecture to (city to
 * file name) maps that keep file order, and copy moves a stream's bytes into another stream,
 * closing only the output.
 */
package web;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** ファイルの取得と市区町村の一覧の読み込みを行うクラスです。 */
public class WebUtilities {

  /**
   * 市区町村の一覧を読み込みます。
   *
   * <p>ファイルはUTF-8で、1行に「都道府県,市区町村,ファイル名」を書きます。
   *
   * @param filename 市区町村の一覧のファイル名。
   * @return 都道府県から、市区町村からファイル名へのマップへのマップ。ファイルの順に並びます。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static Map<String, Map<String, String>> loadFileList(String filename)
    throws IOException {
    Map<String, Map<String, String>> files = new LinkedHashMap<String, Map<String, String>>();
    BufferedReader reader =
      new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split(",");
        // split drops trailing empty strings, so "a,b," has two fields; any line without exactly
        // three fields is skipped.
        if (fields.length == 3) {
          if (!files.containsKey(fields[0])) {
            files.put(fields[0], new LinkedHashMap<String, String>());
          }
          // A repeated city in the same prefecture keeps its first position but takes the later
          // file name.
          files.get(fields[0]).put(fields[1], fields[2]);
        }
      }
    } finally {
      reader.close();
    }
    return files;
  }

  /**
   * 入力ストリームの終わりまでを出力ストリームに書き出し、出力ストリームを閉じます。
   *
   * <p>入力ストリームは閉じません。
   *
   * @param in 入力ストリーム。
   * @param out 出力ストリーム。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = in.read(buffer)) != -1) {
        out.write(buffer, 0, length);
      }
    } finally {
      // The output is closed even when reading or writing fails; the input stays open for the
      // caller.
      out.close();
    }
  }
}
