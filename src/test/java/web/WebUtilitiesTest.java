/*
 * Checks the stream contract of copy and the failure of loadFileList on a missing file.
 */
package web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** WebUtilitiesのテストです。 */
public class WebUtilitiesTest {

  @Test
  public void copyClosesTheOutputButNotTheInput() throws Exception {
    final boolean[] closed = new boolean[2];
    // 10000 bytes exceed copy's 8192-byte buffer, so it must loop; the overridden close methods
    // only record that they were called.
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[10000]) {
      public void close() {
        closed[0] = true;
      }
    };
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      public void close() {
        closed[1] = true;
      }
    };
    WebUtilities.copy(in, out);
    assertEquals(10000, out.size());
    assertArrayEquals(new boolean[] {false, true}, closed);
  }

  @Test(expected = IOException.class)
  public void loadFileListFailsWhenTheFileCannotBeRead() throws Exception {
    // FileInputStream fails with FileNotFoundException, an IOException, before anything is read.
    WebUtilities.loadFileList("data/no-such-file.csv");
  }
}
