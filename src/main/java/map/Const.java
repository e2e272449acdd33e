package map;

import java.io.File;

/** 定数を集めたクラスです。 */
public class Const {

  /** 都道府県、市区町村、ファイル名を1行ずつ並べた市区町村の一覧のファイル名です。 */
  public static final String FILE_LIST = "data" + File.separator + "filelist.csv";

  /** ダウンロードしたファイルを置くディレクトリです。 */
  public static final String CACHE_DIR = "data" + File.separator + "cache";
}
