/*
 * Runs a map viewer window on its own thread: the user searches a prefecture and city file list,
 * downloads and unpacks the chosen LHA archives into a cache directory, and draws the resulting
 * MapData through the shared MapPanel onto a canvas. The constructor only stores the shared map
 * collection and panel, while run() builds every widget, installs the listeners and then pumps SWT
 * events until the shell is disposed, after which the JVM exits. From outside, isReady(),
 * getCanvasSize() and isChanged() can be read, setChanged(false) clears the change flag, and
 * repaint() hands a redraw to the UI thread through asyncExec. The hand tool pans by shifting the
 * panel offset during drags; the zoom tool and the vertical scroll bar both go through scroll(),
 * which derives the zoom from the bar position and keeps the point under the cursor in place.
 */
package swt;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaInputStream;

import map.Const;
import map.MapData;
import map.MapPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import web.WebUtilities;

/** SWTを使用して、地図を表示するウィンドウを提供するクラスです。 */
public class SWTMainFrame extends Thread {

  /** SWTのDisplayです。 */
  private Display display;

  /** 地図描画可能なパネルです。 */
  final MapPanel panel;

  /** 地図を描画するキャンバスです。 */
  Canvas canvas;

  /** 起動が完了したらtrueになります。 */
  private boolean isReady;

  /** マップデータです。 */
  final Map<String, MapData> maps;

  /** キャンバスのサイズです。 */
  Dimension canvasSize;

  /** 現在の道具です。 */
  Tool tool;

  /** 最後のマウスカーソルの位置です。 */
  Point lastMouseLocation;

  /** 現在のマウスカーソルの位置です。 */
  Point nowMouseLocation;

  /** マウスカーソルがキャンバス上に存在するときtrue、そうでないときfalseになります。 */
  boolean isMouseInCanvas;

  /** ドラッグ時のマウスの横方向の移動量です。 */
  double mouseMotionWidth;

  /** ドラッグ時のマウスの縦方向の移動量です。 */
  double mouseMotionHeight;

  /**
   * 地図のズーム率が変更されたらtrueになります。
   */
  boolean isChanged;

  /** 都道府県および市区町村の URLのマップです。 */
  final Map<String, URL> urls;

  /**
   * コンストラクタです。
   *
   * @param maps 地図です。
   * @param panel 地図を描画可能なパネルです。
   */
  public SWTMainFrame(Map<String, MapData> maps, MapPanel panel) {
    // The map collection is stored by reference, so the clearing and refilling done by the load
    // button is visible to whoever passed it in.
    this.maps = maps;
    this.panel = panel;
    this.isReady = false;
    this.isChanged = false;
    // A LinkedHashMap keeps search hits in insertion order, so the result list shows them in the
    // order the file list was walked.
    this.urls = new LinkedHashMap<String, URL>();
  }

  /** {@inheritDoc} */
  @SuppressWarnings("restriction")
  public void run() {
    try {
      final int MARGIN = 6;

      // Creating the Display here makes this thread the SWT UI thread; widgets may only be touched
      // from it, which is why repaint() goes through asyncExec.
      this.display = new Display();
      final Shell shell = new Shell(this.display);
      shell.setText("Map");

      GridLayout layout = new GridLayout(1, true);
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      shell.setLayout(layout);

      final Menu menubar = new Menu(shell, SWT.BAR);
      shell.setMenuBar(menubar);

      MenuItem fileItem = new MenuItem(menubar, SWT.CASCADE);
      fileItem.setText("ファイル(&F)");

      Menu fileMenu = new Menu(fileItem);
      fileItem.setMenu(fileMenu);

      /* 終了メニュー */
      MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
      exitItem.setText("終了(&X)");
      exitItem.addSelectionListener(
        new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent event) {
          }
          public void widgetSelected(SelectionEvent event) {
            System.out.println("DEBUG: メニューから終了コマンドが実行されました。");
            // System.exit ends the whole JVM, not just this window.
            System.exit(0);
          }
        });

      MenuItem toolItem = new MenuItem(menubar, SWT.CASCADE);
      toolItem.setText("ツール(&T)");

      Menu toolMenu = new Menu(toolItem);
      toolItem.setMenu(toolMenu);

      // The menu radio items and the toolbar radio items sit in different containers, so SWT does
      // not keep them exclusive with each other; the two selection listeners below do that by
      // hand.
      final MenuItem handMenuItem = new MenuItem(toolMenu, SWT.RADIO);
      handMenuItem.setText("手(&H)");

      final MenuItem zoomMenuItem = new MenuItem(toolMenu, SWT.RADIO);
      zoomMenuItem.setText("拡大(&Z)");

      final ToolBar toolBar = new ToolBar(shell, SWT.SHADOW_OUT);

      /* 手ツールアイテム */
      final ToolItem handToolItem = new ToolItem(toolBar, SWT.RADIO);
      handToolItem.setImage(
        new Image(
          this.display,
          SWTMainFrame.class.getResourceAsStream("hand.gif")));
      handToolItem.setText("手(&H)");

      // The hand tool is the starting tool, so both of its widgets start selected to match the
      // tool field.
      handMenuItem.setSelection(true);
      handToolItem.setSelection(true);
      this.tool = Tool.HAND;

      /* ズームイン・ズームアウトツールアイテム */
      final ToolItem zoomToolItem = new ToolItem(toolBar, SWT.RADIO);
      zoomToolItem.setText("拡大(&Z)");
      zoomToolItem.setImage(
        new Image(
          this.display,
          SWTMainFrame.class.getResourceAsStream("zoom.gif")));

      // One listener serves both the menu item and the tool item; it reads the selection from
      // whichever widget fired, and events where that widget ended up unselected are ignored so
      // deselection events change nothing.
      SelectionListener handSelectionListener = new SelectionListener() {
        public void widgetDefaultSelected(SelectionEvent event) {
        }
        public void widgetSelected(SelectionEvent e) {
          boolean selection = false;
          if (e.widget instanceof MenuItem) {
            selection = ((MenuItem)e.widget).getSelection();
          } else if (e.widget instanceof ToolItem) {
            selection = ((ToolItem)e.widget).getSelection();
          }
          if (selection) {  
            System.out.println("DEBUG: 手のひらツールが選択されました。");
            SWTMainFrame.this.tool = Tool.HAND;
            // All four widgets are set explicitly so the menu and the toolbar always show the same
            // tool.
            handMenuItem.setSelection(true);
            handToolItem.setSelection(true);
            zoomMenuItem.setSelection(false);
            zoomToolItem.setSelection(false);
          }
        }
      };

      handMenuItem.addSelectionListener(handSelectionListener);
      handToolItem.addSelectionListener(handSelectionListener);

      SelectionListener zoomSelectionListener =
        new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent event) {
          }
          public void widgetSelected(SelectionEvent e) {
          boolean selection = false;
          if (e.widget instanceof MenuItem) {
            selection = ((MenuItem)e.widget).getSelection();
          } else if (e.widget instanceof ToolItem) {
            selection = ((ToolItem)e.widget).getSelection();
          }
          // Mirrors the hand listener: a zoom selection from either widget switches the tool and
          // syncs the other three widgets.
          if (selection) {  
            System.out.println("DEBUG: 縮尺変更ツールが選択されました。");
            SWTMainFrame.this.tool = Tool.ZOOM;
            zoomMenuItem.setSelection(true);
            zoomToolItem.setSelection(true);
            handMenuItem.setSelection(false);
            handToolItem.setSelection(false);
          }
        }
      };

      zoomMenuItem.addSelectionListener(zoomSelectionListener);
      zoomToolItem.addSelectionListener(zoomSelectionListener);

      GridData toolBarGridData = new GridData(GridData.FILL_HORIZONTAL);
      toolBar.setLayoutData(toolBarGridData);

      SashForm sash = new SashForm(shell, SWT.NULL);
      // The gap between the side panel and the map canvas is the MARGIN width.
      sash.SASH_WIDTH = MARGIN;
      GridData sashGridData = new GridData(GridData.FILL_BOTH);
      sash.setLayoutData(sashGridData);

      Composite sideComposite = new Composite(sash, SWT.NULL);
      sideComposite.setLayout(new FillLayout(SWT.VERTICAL));

      TabFolder tabFolder = new TabFolder(sideComposite, SWT.NULL);

      TabItem tabItem = new TabItem(tabFolder, SWT.NULL);
      tabItem.setText("読み込み");

      Composite loadComposite = new Composite(tabFolder, SWT.NULL);
      GridLayout loadLayout = new GridLayout(1, true);
      loadComposite.setLayout(loadLayout);
      tabItem.setControl(loadComposite);

      Label searchLabel = new Label(loadComposite, SWT.NULL);
      searchLabel.setText("市区町村名(&C)");

      // The file list is loaded once at startup as prefecture to (city to file name); the search
      // listener reads it on every keystroke, and an IOException here ends run() before the shell
      // opens.
      final Map<String, Map<String, String>> files =
        WebUtilities.loadFileList(Const.FILE_LIST);

      final Text searchText = new Text(loadComposite, SWT.BORDER);
      searchText.setFocus();

      Label resultLabel = new Label(loadComposite, SWT.NULL);
      resultLabel.setText("検索結果(&R)");

      // SWT.MULTI lets several search results be downloaded and loaded in one press of the load
      // button.
      final List resultList = new List(loadComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);

      final Button loadButton = new Button(loadComposite, SWT.BORDER);
      loadButton.setText("読み込み(&L)");
      loadButton.addSelectionListener(
        new SelectionListener() {

          public void widgetDefaultSelected(SelectionEvent event) {
          }

          public void widgetSelected(SelectionEvent event) {
            System.out.println("DEBUG: 検索ボタンが押されました。");
            System.out.println("DEBUG: 選択されているものは" + Arrays.toString(resultList.getSelection()));
            try {
              final String cacheDir = Const.CACHE_DIR;
              Collection<URL> selectedURLs = new ArrayList<URL>();
              // Each selected label is a key of urls, because the search listener fills urls and
              // the list together from the same keys.
              for (String string : resultList.getSelection()) {
                selectedURLs.add(SWTMainFrame.this.urls.get(string));
              }
              Collection<File> cachedFiles = new HashSet<File>();
              Collection<String> loadedMaps = new ArrayList<String>();
              String baseDir = null;
              String basePrefecture = null;
              // The shared maps are emptied before any download, and they are only refilled at the
              // end, so an exception caught below leaves them empty.
              SWTMainFrame.this.maps.clear();
              for (URL url : selectedURLs) {
                // Only URL paths with exactly four parts are used: for example "/dir/p/f" splits
                // into "", "dir", "p", "f", giving prefecture "p" and file name "f"; other shapes
                // are skipped.
                String[] separatedPath = url.getPath().split("/");
                if (separatedPath.length == 4) {
                  String prefecture = separatedPath[2];
                  String filename = separatedPath[3];
                  new File(cacheDir + File.separator + prefecture).mkdirs();
                  File outFile =
                    new File(
                      cacheDir
                        + File.separator
                        + prefecture
                        + File.separator
                        + filename);
                  // A cached file is reused only when it exists and its length equals the server's
                  // Content-Length; otherwise it is downloaded again over the old copy.
                  if (outFile.exists()
                    && url.openConnection().getContentLength()
                      == outFile.length()) {
                    System.out.println("INFO: skipped " + url + " -> " + outFile);
                  } else {
                    System.out.println("INFO: downloading " + url + " -> " + outFile);
                    WebUtilities.copy(url.openStream(), new FileOutputStream(outFile));
                  }

                  // The prefecture of the first usable URL becomes the base; only map directories
                  // under that prefecture are turned into MapData later.
                  if (baseDir == null) {
                    baseDir = cacheDir + File.separator + prefecture;
                    basePrefecture = prefecture;
                  }
                  // A HashSet means a file reached twice is extracted only once.
                  cachedFiles.add(outFile);
                }
              }
              for (File file : cachedFiles) {
                System.out.println("INFO: extracting " + file);
                // The separator is escaped with a backslash because split takes a regular
                // expression, which matters when the separator is a backslash.
                String[] separatedPath =
                  file.getPath().split("\\" + File.separator);
                // Only cached paths splitting into exactly four parts are extracted, and the
                // second-to-last part is taken as the prefecture directory.
                if (separatedPath.length == 4) {
                  String prefecture = separatedPath[separatedPath.length - 2];
                  LhaInputStream in = new LhaInputStream(new FileInputStream(file));
                  LhaHeader entry;
                  while ((entry = in.getNextEntry()) != null) {
                    String entryPath = entry.getPath();
                    String path =
                      cacheDir + File.separator + prefecture + File.separator + entryPath;
                    File outFile = new File(path);
                    // Each entry's canonical path must stay inside the prefecture directory;
                    // entries resolving elsewhere, for example through "..", are skipped without
                    // writing.
                    if (!isInsideDirectory(
                        new File(cacheDir + File.separator + prefecture), outFile)) {
                      System.out.println("INFO: skipped " + entryPath);
                      continue;
                    }
                    // An entry path ending in the separator is a directory, and mkdir creates only
                    // that one level.
                    if (path.endsWith(File.separator)) {
                      outFile.mkdir();
                      // A top-level directory of the base prefecture, where the only separator is
                      // the last character, is recorded by its lowercased name without the
                      // separator, so "AB/" becomes "ab".
                      if (prefecture.equals(basePrefecture)
                          && entryPath.indexOf(File.separator) == entryPath.length() - 1) {
                        loadedMaps.add(entryPath.substring(0, entryPath.length() - 1).toLowerCase());
                      }

                    } else {
                      // A file already on disk with the entry's original size is left as is, so
                      // repeated loads do not rewrite it.
                      if (outFile.exists()
                        && entry.getOriginalSize() == outFile.length()) {
                        // 展開済みのファイルは飛ばします。
                      } else {
                        // Reading from the LHA stream here yields the data of the current entry
                        // only.
                        WebUtilities.copy(in, new FileOutputStream(outFile));
                      }
                    }
                  }
                  in.close();
                }
              }

              if (baseDir != null) {
                Collection<String> list = new ArrayList<String>();
                // This local array shadows the outer file-list map inside this block; it holds the
                // names directly under the base prefecture directory.
                String[] files = new File(baseDir).list();
                // Names must be two digits, two letters and three digits, such as "12ab345"; they
                // are lowercased so they match the keys kept in loadedMaps.
                Pattern pattern = Pattern.compile("[0-9][0-9][a-zA-Z][a-zA-Z][0-9][0-9][0-9]");
                for (int i = 0; i < files.length; i++) {
                  if (pattern.matcher(files[i]).matches()) {
                    list.add(files[i].toLowerCase());
                  }
                }
                for (String mapName : list) {
                  MapData mapData = new MapData(baseDir, mapName);
                  SWTMainFrame.this.maps.put(mapName, mapData);
                }
                // The scroll bar is put back at its minimum, which scroll() maps to the minimum
                // zoom; setSelection does not fire the listener, so the panel is set up directly
                // below.
                SWTMainFrame.this.canvas.getVerticalBar().setSelection(
                  SWTMainFrame.this.canvas.getVerticalBar().getMinimum());
                // The panel bounds come from the top-level directories recorded during extraction,
                // then the zoom and centre are chosen automatically before a forced repaint.
                SWTMainFrame.this.panel.setMinMaxXY(loadedMaps);
                SWTMainFrame.this.panel.zoomAutomaticaly();
                SWTMainFrame.this.panel.moveToCenter();
                SWTMainFrame.this.panel.setNeedsRepaint(true);
                SWTMainFrame.this.panel.repaint();
              }
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
        });

      searchText.addModifyListener(
        new ModifyListener() {
          public void modifyText(ModifyEvent event) {
            System.out.println("DEBUG: テキストが変更されました。");
            try {
              final String keyword = searchText.getText();
              // An empty keyword leaves the previous results and urls untouched.
              if (keyword.length() > 0) {
                String baseURL = "http://sdf.gsi.go.jp/";
                SWTMainFrame.this.urls.clear();
                resultList.removeAll();
                for (Map.Entry<String, Map<String, String>> entry : files.entrySet()) {
                  String prefecture = entry.getKey();
                  for (Map.Entry<String, String> cityEntry : entry.getValue().entrySet()) {
                    String city = cityEntry.getKey();
                    String filename = cityEntry.getValue();
                    // A city matches when the keyword is a substring of either its prefecture or
                    // its city name; the key is the two names joined, so a repeated joined name
                    // keeps only its last URL.
                    if (prefecture.contains(keyword) || city.contains(keyword)) {
                      SWTMainFrame.this.urls.put( prefecture + city, new URL(baseURL + filename));
                    }
                  }
                }
                for (String key : SWTMainFrame.this.urls.keySet()) {
                  resultList.add(key);
                }
                // A single hit is selected at once so the load button works without clicking the
                // list.
                if (SWTMainFrame.this.urls.size() == 1) {
                  resultList.selectAll();
                }
              }
            } catch (IOException exception) {
              exception.printStackTrace();
            }
          }
        });

      GridData searchTextGridData = new GridData(GridData.FILL_HORIZONTAL);
      searchText.setLayoutData(searchTextGridData);

      GridData resultListGridData = new GridData(GridData.FILL_BOTH);
      resultList.setLayoutData(resultListGridData);

      GridData loadGridData = new GridData(GridData.FILL_HORIZONTAL);
      loadButton.setLayoutData(loadGridData);

      Composite centerComposite = new Composite(sash, SWT.NULL);
      centerComposite.setLayout(new FillLayout());

      final Graphics2DRenderer renderer = new Graphics2DRenderer();
      this.canvas = new Canvas(centerComposite, SWT.BORDER | SWT.V_SCROLL);
      canvas.addPaintListener(
        new PaintListener() {
          public void paintControl(PaintEvent e) {
            System.out.println("DEBUG: キャンバスが再描画されました。");
            GC gc = e.gc;
            renderer.prepareRendering(gc);
            Graphics2D g2d = renderer.getGraphics2D();
            // The panel draws into the AWT Graphics2D supplied by the renderer, with 200 passed as
            // its first argument, and the renderer then copies the result onto the SWT GC.
            SWTMainFrame.this.panel.drawMap(200, g2d);
            renderer.render(gc);
          }
        });

      canvas.addControlListener(
        new ControlListener() {
          public void controlResized(ControlEvent event) {
            System.out.println("DEBUG: キャンバスの大きさが変更されました。");
            // canvasSize stays null until the first resize event; scroll() reads it whenever the
            // mouse is outside the canvas.
            SWTMainFrame.this.canvasSize =
              new Dimension(
                SWTMainFrame.this.canvas.getClientArea().width,
                SWTMainFrame.this.canvas.getClientArea().height);
            SWTMainFrame.this.panel.setSWTSize(SWTMainFrame.this.canvasSize);
            // A resize marks the view as changed so the side that polls isChanged() redraws at the
            // new size.
            SWTMainFrame.this.isChanged = true;
          }

          public void controlMoved(ControlEvent event) {
          }
        });

      final ScrollBar scrollBar = canvas.getVerticalBar();
      // With a minimum of 10, scroll() gives zoom = minZoom * selection / 10, so selection 10 is
      // the minimum zoom and 100 is ten times it; SWT caps the selection at maximum minus the
      // thumb size.
      scrollBar.setMinimum(10);
      scrollBar.setMaximum(1000);
      scrollBar.addSelectionListener(
        new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent event) {
          }

          public void widgetSelected(SelectionEvent e) {
            SWTMainFrame.this.scroll(scrollBar);
          }
        });

      canvas.addMouseListener(
        new MouseListener() {
          public void mouseUp(MouseEvent e) {
            System.out.println("DEBUG: キャンバスでマウスが離されました。");
            if (SWTMainFrame.this.tool == Tool.HAND) {
              // Releasing the mouse marks the view as changed for both tools, so a finished drag
              // or zoom triggers a redraw.
              SWTMainFrame.this.isChanged = true;

            } else if (SWTMainFrame.this.tool == Tool.ZOOM) {
              SWTMainFrame.this.isChanged = true;
            }
          }

          public void mouseDown(MouseEvent e) {
            System.out.println("DEBUG: キャンバスでマウスが押されました。" + e);
            if (SWTMainFrame.this.tool == Tool.HAND) {
            } else if (SWTMainFrame.this.tool == Tool.ZOOM) {
              // Button 1 zooms in by one page increment and any other button zooms out;
              // setSelection clamps to the bar range and fires no event, so scroll() is called
              // directly.
              if (e.button == 1) {
                scrollBar.setSelection(
                  scrollBar.getSelection() + scrollBar.getPageIncrement());
              } else {
                scrollBar.setSelection(
                  scrollBar.getSelection() - scrollBar.getPageIncrement());
              }
              SWTMainFrame.this.scroll(scrollBar);
            }
            // The press point is stored for every tool; hand-tool drags measure their movement
            // from it.
            SWTMainFrame.this.lastMouseLocation = new Point(e.x, e.y);
          }

          public void mouseDoubleClick(MouseEvent event) {
          }
        });

      canvas.addMouseMoveListener(
        new MouseMoveListener() {

          public void mouseMove(MouseEvent e) {
            // stateMask is compared for equality, so only a drag with exactly one button held and
            // no modifier key counts.
            if (e.stateMask == SWT.BUTTON1
              || e.stateMask == SWT.BUTTON2
              || e.stateMask == SWT.BUTTON3) {
              System.out.println("DEBUG: マウスがドラッグされました。");
              if (SWTMainFrame.this.tool == Tool.HAND) {
                // The offset moves opposite to the mouse delta: dragging 5 pixels right lowers
                // offsetX by 5, so the map follows the cursor.
                SWTMainFrame.this.panel.setOffset(
                  SWTMainFrame.this.panel.getOffsetX()
                    - (e.x - SWTMainFrame.this.lastMouseLocation.x),
                  SWTMainFrame.this.panel.getOffsetY()
                    - (e.y - SWTMainFrame.this.lastMouseLocation.y));
                SWTMainFrame.this.mouseMotionWidth = e.x - SWTMainFrame.this.lastMouseLocation.x;
                SWTMainFrame.this.mouseMotionHeight = e.y - SWTMainFrame.this.lastMouseLocation.y;
                // Updating the last location makes each move event apply only the movement since
                // the previous event.
                SWTMainFrame.this.lastMouseLocation = new Point(e.x, e.y);
                SWTMainFrame.this.repaint();

              } else if (SWTMainFrame.this.tool == Tool.ZOOM) {
              }
            }
            // The current position is kept for every move, drag or not, because scroll() uses it
            // as the zoom anchor.
            SWTMainFrame.this.nowMouseLocation = new Point(e.x, e.y);
          }
        });

      canvas.addMouseTrackListener(
        new MouseTrackListener() {
          public void mouseHover(MouseEvent event) {
          }

          public void mouseExit(MouseEvent event) {
            SWTMainFrame.this.isMouseInCanvas = false;
          }

          public void mouseEnter(MouseEvent event) {
            SWTMainFrame.this.isMouseInCanvas = true;
          }
        });

      final int width = 640;
      final int sideWidth = 200;
      final int height = 480;
      // The sash splits its width in a 200 to 440 ratio between the side panel and the canvas.
      sash.setWeights(new int[] {sideWidth, width - sideWidth});
      shell.setSize(width, height);

      shell.open();
      // isReady turns true only after the shell is open, so a caller waiting on it sees all
      // widgets, including the canvas, already created.
      this.isReady = true;
      // The standard SWT loop dispatches events and sleeps when idle; closing the shell ends the
      // loop and the JVM.
      while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
      System.exit(0);

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 地図を描画するキャンバスを取得します。
   *
   * @return キャンバス。
   */
  public Canvas getCanvas() {
    // Returns null until run() has created the canvas.
    return this.canvas;
  }

  public boolean isReady() {
    return this.isReady;
  }

  /**
   * ファイルが指定したディレクトリの中にあるか否かを返します。
   *
   * @param base ディレクトリ。
   * @param file ファイル。
   * @return ディレクトリの中にあればtrue、そうでないとfalse。
   * @throws IOException 入出力エラーが発生した場合。
   */
  private static boolean isInsideDirectory(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // A trailing separator is added so a sibling such as "/c/p2" is not taken to be inside "/c/p".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

  /** このフレームの再描画を要求します。 */
  public void repaint() {
    System.out.println("DEBUG: フレームの再描画が要求されました。");
    // asyncExec queues the redraw on the UI thread and returns without waiting, so this method can
    // be called from any thread.
    this.display.asyncExec(new Repainter());
  }

  /** このフレームを再描画するための Runnable です。 */
  class Repainter implements Runnable {
    /**
     * Runs on the UI thread, where calling redraw on the canvas is allowed.
     */
    public void run() {
      SWTMainFrame.this.canvas.redraw();
    }
  }

  /** 道具を示す列挙型です。 */
  enum Tool {
    /**
     * The two tools that the mouse listeners branch on.
     */
    HAND, ZOOM,
  }

  /**
   * このフレームのキャンバスの大きさを取得します。
   *
   * @return フレームのキャンバスの大きさ。
   */
  public Dimension getCanvasSize() {
    // Null until the canvas has received its first resize event.
    return this.canvasSize;
  }

  /**
   * 地図のズーム率が変更されたか否かを返します。
   *
   * @return 地図のズーム率が変更されたらtrue、そうでないとfalse。
   */
  public boolean isChanged() {
    // Set to true by resizes, mouse releases and scroll(); it goes back to false only through
    // setChanged.
    return this.isChanged;
  }

  /**
   * 地図のズーム率が変更されたかを設定します。
   *
   * <p>値をfalseに設定すれば、描画を完了したことをこのフレームに伝えることができます。
   *
   * @param isZoomChanged 地図のズーム率が変更されたか否か。
   */
  public void setChanged(boolean isZoomChanged) {
    this.isChanged = isZoomChanged;
  }

  /**
   * The anchor is the mouse position while the cursor is over the canvas, where wheel turns move
   * the bar, and otherwise the canvas centre. The new offset keeps the map point under the anchor
   * on the same pixel: with offset 100, anchor 50, zoom 2 and new zoom 4, (100 + 50) / 2 * 4 - 50
   * = 250, and map point 75 lands at 75 * 4 - 250 = 50 again.
   */
  void scroll(ScrollBar scrollBar) {
    System.out.println("DEBUG: スクロールバーが操作されました。" + scrollBar.getSelection());
    if (isMouseInCanvas) {
      System.out.println("DEBUG: ホイールなり。");
    } else {
      System.out.println("DEBUG: スクロールバー直接操作なり。");
    }
    final int mouseX = isMouseInCanvas ? SWTMainFrame.this.nowMouseLocation.x : SWTMainFrame.this.canvasSize.width / 2;
    final int mouseY = isMouseInCanvas ? SWTMainFrame.this.nowMouseLocation.y : SWTMainFrame.this.canvasSize.height / 2;
    final double newZoom =
      SWTMainFrame.this.panel.getMinZoom()
        * scrollBar.getSelection()
        / scrollBar.getMinimum();
    final double newX =
      (SWTMainFrame.this.panel.getOffsetX() + mouseX)
        / SWTMainFrame.this.panel.getZoom()
        * newZoom - mouseX;
    final double newY =
      (SWTMainFrame.this.panel.getOffsetY() + mouseY)
        / SWTMainFrame.this.panel.getZoom()
        * newZoom - mouseY;
    // Both offsets are computed from the old zoom, so they have to be worked out before setZoom
    // replaces it.
    SWTMainFrame.this.panel.setOffset(newX, newY);
    SWTMainFrame.this.panel.setZoom(newZoom);
    repaint();
    SWTMainFrame.this.isChanged = true;
  }
}
