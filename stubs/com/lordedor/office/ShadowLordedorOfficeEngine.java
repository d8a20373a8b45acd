package com.lordedor.office;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native document renderer (libhancomofficeengine), which can't be had here: a
 * Robolectric shadow of LordedorOfficeEngine that implements the natives the code calls. It reads
 * the file as UTF-8 text, wraps its lines at LINE_CHARS and lays them out LINES_PER_PAGE to a page
 * of PAGE_WIDTH x PAGE_HEIGHT, pages stacked top to bottom PAGE_GAP apart. Scroll offsets and sizes
 * are in view pixels at the current scale.
 */
@Implements(value = LordedorOfficeEngine.class, isInAndroidSdk = false)
public class ShadowLordedorOfficeEngine {
  static final int PAGE_WIDTH = 600;
  static final int PAGE_HEIGHT = 800;
  static final int PAGE_GAP = 10;
  static final int MARGIN = 40;
  static final int LINE_HEIGHT = 24;
  static final int LINES_PER_PAGE = 30;
  static final int LINE_CHARS = 60;
  static final float MIN_SCALE = 0.25f;
  static final float MAX_SCALE = 2f;
  private static final int WHOLE_LINE = Integer.MIN_VALUE;

  /** Per-instance state, created in onCreate and dropped in onDestroy. */
  private static class Document {
    List<String> lines;
    final Map<Integer, Integer> options = new HashMap<>();
    float scale = 1f;
    int viewWidth;
    int viewHeight;
    int scrollX;
    int scrollY;
    int matchLine = -1;
    int matchStart;
    int matchLength;
  }

  private Document doc;

  @Implementation
  protected static void __staticInitializer__() {
    // The real class loads the native library here.
  }

  @Implementation
  protected static void onStart() {
    // The stand-in needs none of the installed engine data.
  }

  @Implementation
  protected static void onFinish() {
  }

  @Implementation
  protected void onCreate() {
    doc = new Document();
  }

  @Implementation
  protected void onDestroy() {
    doc = null;
  }

  @Implementation
  protected int open(String filename, String password) {
    File file = new File(filename);
    if (!file.exists()) {
      return LordedorOfficeEngine.E_FILE_NOT_FOUND;
    }
    String text;
    try {
      text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return LordedorOfficeEngine.E_FILE_IO;
    }
    List<String> lines = new ArrayList<>();
    for (String line : text.replace("\r", "").split("\n", -1)) {
      do {
        lines.add(line.substring(0, Math.min(LINE_CHARS, line.length())));
        line = line.substring(Math.min(LINE_CHARS, line.length()));
      } while (!line.isEmpty());
    }
    doc.lines = lines;
    doc.scale = 1f;
    doc.scrollX = 0;
    doc.scrollY = 0;
    doc.matchLine = -1;
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int close() {
    doc.lines = null;
    doc.matchLine = -1;
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int getNumberOfPages() {
    return doc.lines == null ? 0 : (doc.lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
  }

  @Implementation
  protected int getPageWidth(int pageNum) {
    return PAGE_WIDTH;
  }

  @Implementation
  protected int getPageHeight(int pageNum) {
    return PAGE_HEIGHT;
  }

  @Implementation
  protected int setOption(int option, int value) {
    doc.options.put(option, value);
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int setGeometry(int x, int y, int width, int height) {
    doc.viewWidth = width;
    doc.viewHeight = height;
    clamp();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int scroll(int distanceX, int distanceY) {
    doc.scrollX += distanceX;
    doc.scrollY += distanceY;
    clamp();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int zoom(float factor, int pivotX, int pivotY) {
    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, doc.scale * factor));
    float documentX = (doc.scrollX + pivotX) / doc.scale;
    float documentY = (doc.scrollY + pivotY) / doc.scale;
    doc.scale = scale;
    doc.scrollX = Math.round(documentX * scale) - pivotX;
    doc.scrollY = Math.round(documentY * scale) - pivotY;
    clamp();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected float getScale() {
    return doc.scale;
  }

  @Implementation
  protected float getPosition() {
    int max = maxScrollY();
    return max == 0 ? 0f : (float) doc.scrollY / max;
  }

  @Implementation
  protected int setPosition(float position) {
    doc.scrollY = Math.round(position * maxScrollY());
    clamp();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int getScrollX() {
    return doc.scrollX;
  }

  @Implementation
  protected int getScrollY() {
    return doc.scrollY;
  }

  @Implementation
  protected int getScrollWidth() {
    return Math.round(PAGE_WIDTH * doc.scale);
  }

  @Implementation
  protected int getScrollHeight() {
    int pages = getNumberOfPages();
    return pages == 0 ? 0 : Math.round((pages * (PAGE_HEIGHT + PAGE_GAP) - PAGE_GAP) * doc.scale);
  }

  @Implementation
  protected int getCurrentPage() {
    int page = (int) (doc.scrollY / doc.scale) / (PAGE_HEIGHT + PAGE_GAP);
    return Math.max(0, Math.min(page, getNumberOfPages() - 1));
  }

  @Implementation
  protected int setCurrentPage(int page) {
    if (page < 0 || page >= getNumberOfPages()) {
      return LordedorOfficeEngine.E_UNKNOWN;
    }
    doc.scrollY = Math.round(page * (PAGE_HEIGHT + PAGE_GAP) * doc.scale);
    clamp();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int draw(Object canvas, int x, int y, int width, int height) {
    Canvas c = (Canvas) canvas;
    c.save();
    c.clipRect(x, y, x + width, y + height);
    c.drawColor(Color.LTGRAY);
    c.translate(x - doc.scrollX, y - doc.scrollY);
    c.scale(doc.scale, doc.scale);
    for (int page = 0; page < getNumberOfPages(); page++) {
      float top = page * (PAGE_HEIGHT + PAGE_GAP);
      if ((top + PAGE_HEIGHT) * doc.scale >= doc.scrollY
          && top * doc.scale <= doc.scrollY + height) {
        drawPage(c, page, top);
      }
    }
    c.restore();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  @Implementation
  protected int drawPreviewPage(Object canvas, int pageNum, int x, int y, int width, int height) {
    Canvas c = (Canvas) canvas;
    c.save();
    c.translate(x, y);
    c.scale((float) width / PAGE_WIDTH, (float) height / PAGE_HEIGHT);
    drawPage(c, pageNum, 0);
    c.restore();
    return LordedorOfficeEngine.E_NO_ERROR;
  }

  /** Draws one page at document offset top, with its text, marks and the find match. */
  private void drawPage(Canvas c, int page, float top) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    c.drawRect(0, top, PAGE_WIDTH, top + PAGE_HEIGHT, paint);
    paint.setTextSize(LINE_HEIGHT * 0.7f);
    boolean marks = doc.options.getOrDefault(LordedorOfficeEngine.HWP_OPTION_SHOW_PARAGRAPH_MARKS, 0) != 0;
    int first = page * LINES_PER_PAGE;
    for (int i = first; i < Math.min(first + LINES_PER_PAGE, doc.lines.size()); i++) {
      float baseline = top + MARGIN + (i - first + 1) * LINE_HEIGHT;
      String line = doc.lines.get(i);
      if (i == doc.matchLine) {
        float start = MARGIN + paint.measureText(line, 0, doc.matchStart);
        float end = MARGIN + paint.measureText(line, 0, doc.matchStart + doc.matchLength);
        paint.setColor(Color.YELLOW);
        c.drawRect(start, baseline - LINE_HEIGHT * 0.8f, end, baseline + LINE_HEIGHT * 0.2f, paint);
      }
      paint.setColor(Color.BLACK);
      c.drawText(line, MARGIN, baseline, paint);
      if (marks) {
        paint.setColor(Color.BLUE);
        c.drawText("\u00b6", MARGIN + paint.measureText(line), baseline, paint);
      }
    }
  }

  @Implementation
  protected boolean find(String query, boolean backward, boolean matchCase) {
    if (doc.lines == null || query == null || query.isEmpty()) {
      return false;
    }
    String needle = matchCase ? query : query.toLowerCase();
    int line = doc.matchLine;
    int from = backward ? doc.matchStart - 1 : doc.matchStart + 1;
    if (line < 0) {
      line = lineAt(doc.scrollY) - (backward ? 1 : 0);
      from = WHOLE_LINE;
    }
    for (; line >= 0 && line < doc.lines.size(); line += backward ? -1 : 1) {
      String text = matchCase ? doc.lines.get(line) : doc.lines.get(line).toLowerCase();
      int at;
      if (backward) {
        at = from == WHOLE_LINE ? text.lastIndexOf(needle) : from < 0 ? -1 : text.lastIndexOf(needle, from);
      } else {
        at = text.indexOf(needle, from == WHOLE_LINE ? 0 : from);
      }
      if (at >= 0) {
        doc.matchLine = line;
        doc.matchStart = at;
        doc.matchLength = needle.length();
        float lineTop = lineTop(line) * doc.scale;
        if (lineTop < doc.scrollY || lineTop + LINE_HEIGHT * doc.scale > doc.scrollY + doc.viewHeight) {
          doc.scrollY = Math.round(lineTop);
          clamp();
        }
        return true;
      }
      from = WHOLE_LINE;
    }
    return false;
  }

  @Implementation
  protected boolean findCancel() {
    doc.matchLine = -1;
    doc.matchStart = 0;
    return true;
  }

  /** Top of a line in unscaled document units. */
  private static float lineTop(int line) {
    return line / LINES_PER_PAGE * (PAGE_HEIGHT + PAGE_GAP) + MARGIN + line % LINES_PER_PAGE * LINE_HEIGHT;
  }

  /** The first line whose top is at or below the scaled offset y. */
  private int lineAt(int y) {
    int line = 0;
    while (line < doc.lines.size() && lineTop(line) * doc.scale < y) {
      line++;
    }
    return line;
  }

  private int maxScrollY() {
    return Math.max(0, getScrollHeight() - doc.viewHeight);
  }

  private void clamp() {
    doc.scrollX = Math.max(0, Math.min(doc.scrollX, getScrollWidth() - doc.viewWidth));
    doc.scrollY = Math.max(0, Math.min(doc.scrollY, maxScrollY()));
  }
}
