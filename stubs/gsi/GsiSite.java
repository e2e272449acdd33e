/*
 * 国土地理院のダウンロードサイトの代わりをするスタブです。
 * 市区町村の一覧の各行について、架空の図郭を入れたLZHファイルを作り、その行のパスで配信します。
 */
package gsi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;

import map.Const;

import web.WebUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** 国土地理院のダウンロードサイトの代わりをするHTTPサーバです。 */
public class GsiSite {

  /**
   * サーバを起動します。
   *
   * @param args ポート番号。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static void main(String[] args) throws IOException {
    serve(Integer.parseInt(args[0]), build());
  }

  /**
   * 市区町村の一覧の各行について、図郭を2枚か3枚入れたLZHファイルを作ります。
   *
   * <p>図郭は東西2,000m、南北1,500mで、市区町村の図郭は東西に並び、市区町村は南北に並びます。
   *
   * @return パスからLZHファイルへのマップ。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static Map<String, byte[]> build() throws IOException {
    Map<String, byte[]> archives = new HashMap<String, byte[]>();
    int row = 0;
    for (Map<String, String> cities : WebUtilities.loadFileList(Const.FILE_LIST).values()) {
      for (String path : cities.values()) {
        String code = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LhaOutputStream out = new LhaOutputStream(bytes);
        for (int sheet = 0; sheet < 2 + row % 2; sheet++) {
          // 例えば13101の2枚目の図郭は13MB101です。
          String name = code.substring(0, 2) + "M" + (char) ('A' + sheet) + code.substring(2);
          double south = -30000 - row * 2000;
          double west = -10000 + sheet * 2000;
          StringBuilder road = new StringBuilder();
          for (int i = 1; i < 4; i++) {
            arc(road, south + i * 375, west, south + i * 375, west + 2000);
            arc(road, south, west + i * 500, south + 1500, west + i * 500);
          }
          StringBuilder gyousei = new StringBuilder();
          arc(gyousei, south, west, south + 1500, west, south + 1500, west + 2000,
            south, west + 2000, south, west);
          double[] curve = new double[26];
          for (int i = 0; i < 13; i++) {
            curve[2 * i] = south + 750 + 500 * Math.sin(i * Math.PI / 12);
            curve[2 * i + 1] = west + 1000 + 700 * Math.cos(i * Math.PI / 12);
          }
          arc(gyousei, curve);
          put(out, name + "/", null);
          put(out, name + "/ROAD/", null);
          put(out, name + "/ROAD/ROADNTWK.ARC", road);
          put(out, name + "/GYOUSEI/", null);
          put(out, name + "/GYOUSEI/GYOUSEI.ARC", gyousei);
        }
        out.close();
        archives.put("/" + path, bytes.toByteArray());
        row++;
      }
    }
    return archives;
  }

  /**
   * 弧を1つ書きます。
   *
   * @param text 書き込み先。
   * @param points 点のX,Yの並び。
   */
  private static void arc(StringBuilder text, double... points) {
    text.append("L,1,").append(points.length / 2).append("\r\n");
    for (int i = 0; i < points.length; i += 2) {
      text.append(String.format("%10.2f,%10.2f\r\n", points[i], points[i + 1]));
    }
  }

  /**
   * LZHファイルに項目を1つ書きます。
   *
   * @param out LZHファイル。
   * @param path パス。
   * @param text ファイルの内容。ディレクトリならnull。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static void put(LhaOutputStream out, String path, CharSequence text)
    throws IOException {
    LhaHeader header = new LhaHeader(path);
    if (text == null) {
      header.setCompressMethod("-lhd-");
    }
    out.putNextEntry(header);
    if (text != null) {
      out.write(text.toString().getBytes("Shift_JIS"));
    }
    out.closeEntry();
  }

  /**
   * LZHファイルをそのパスで配信し、ほかのパスには404を返します。
   *
   * <p>プロキシとして受けたリクエストも、URLのパスで配信します。
   *
   * @param port ポート番号。0なら空いているポートです。
   * @param archives パスからLZHファイルへのマップ。
   * @return 起動したサーバ。
   * @throws IOException 入出力エラーが発生した場合。
   */
  public static HttpServer serve(int port, final Map<String, byte[]> archives)
    throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] archive = archives.get(exchange.getRequestURI().getPath());
        if (archive == null) {
          exchange.sendResponseHeaders(404, -1);
        } else {
          exchange.sendResponseHeaders(200, archive.length);
          exchange.getResponseBody().write(archive);
        }
        exchange.close();
      }
    });
    server.start();
    return server;
  }
}
