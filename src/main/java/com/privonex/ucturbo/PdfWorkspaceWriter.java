/*
 * Builds a new PDF from a workspace's ordered page references, importing each chosen page from its
 * source file, adding the page's extra rotation and drawing the workspace marks on top. It can
 * also add a small "Edited" footer to an existing PDF. Marks hold coordinates as fractions of the
 * visible page, with y growing downward. A PdfInk.Map lambda built for each page turns those
 * fractions into PDF user space, and rect, line and text all draw through it. save opens each
 * source file once, caches it by path, and closes every cached source in its finally block after
 * the output is written.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/** Workspace save/export and edit stamps. */
final class PdfWorkspaceWriter {

  static void save(Context context, PdfWorkspaceModel model, Set<Integer> subset,
      File output) throws Exception {
    // Sources are still being read while the output is written, so an output path that resolves to
    // any source is refused; canonical paths catch different spellings of the same file.
    for (PdfWorkspaceModel.PageRef ref : model.pages) {
      if (new File(ref.file).getCanonicalFile().equals(output.getCanonicalFile()))
        throw new IOException("Cannot overwrite a source");
    }
    // A null subset means every page; an empty or non-matching subset passes this cap and is
    // rejected once no pages were imported.
    int export = subset == null ? model.pages.size() : subset.size();
    if (Pdf450Ws.overExportCap(export))
      throw new IOException(UiText.f("Export up to %d pages at once. Select a smaller group in Pages.",
          500));
    // PDFBox on Android must be initialised before loading documents or using its standard fonts.
    PDFBoxResourceLoader.init(context);
    HashMap<String, PDDocument> sources = new HashMap<>();
    try (PDDocument output2 = new PDDocument()) {
      for (PdfWorkspaceModel.PageRef ref : model.pages) {
        if (subset != null && !subset.contains(ref.id)) continue;
        PDDocument source = sources.get(ref.file);
        if (source == null) {
          // Temp-file memory keeps large sources off the heap. The document is cached before the
          // protection check so the finally block still closes it when that check throws.
          source = PDDocument.load(new File(ref.file), MemoryUsageSetting.setupTempFileOnly());
          sources.put(ref.file, source);
          if (source.isEncrypted() || !source.getCurrentAccessPermission().canAssembleDocument()
              || !source.getSignatureDictionaries().isEmpty())
            throw new IOException("Protected or digitally signed PDF: editing is not supported");
        }
        PDPage source2 = source.getPage(ref.index);
        PDPage imported = output2.importPage(source2);
        // The imported page shares objects with its source, so sources stay open until the output
        // has been saved.
        if (source2.getResources() != null) imported.setResources(source2.getResources());
        // For example, source rotation 270 plus a workspace rotation of 180 gives 90.
        imported.setRotation((source2.getRotation() + ref.rotation) % 360);
        PDRectangle box = imported.getCropBox();
        // Only the source's own rotation is normalised, so marks are placed on the page as it
        // looked before workspace rotation; for example, -90 becomes ((-90 % 360) + 360) % 360 =
        // 270, and the width and height swap.
        int visible = ((source2.getRotation() % 360) + 360) % 360;
        float visibleWidth = visible == 90 || visible == 270 ? box.getHeight() : box.getWidth();
        float visibleHeight = visible == 90 || visible == 270 ? box.getWidth() : box.getHeight();
        PdfInk.Map map = (x, y) -> PdfWorkspaceModel.pdf(x, y, visible, box.getLowerLeftX(),
            box.getLowerLeftY(), box.getWidth(), box.getHeight());
        // A content stream is opened only for pages that carry marks, so unmarked pages keep their
        // content unchanged.
        boolean annotations = false;
        for (PdfWorkspaceModel.Mark mark : model.marks) {
          if (mark.page == ref.id) {
            annotations = true;
            break;
          }
        }
        if (annotations) {
          // New drawing is appended after the page content, and the graphics state is reset first
          // so the page's own transforms do not shift the marks.
          try (PDPageContentStream stream = new PDPageContentStream(output2, imported,
              PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (PdfWorkspaceModel.Mark mark : model.marks) {
              if (mark.page != ref.id) continue;
              float[] p = mark.xy;
              switch (mark.type) {
                case 3: // text
                  text(output2, stream, mark, map, visibleWidth, visibleHeight);
                  break;
                case 8: // image
                  PdfInk.writeImage(output2, stream, mark, map);
                  break;
                case 2: // highlight rectangle
                  rect(stream, mark, map, p[0], p[1], p[2], p[3]);
                  break;
                case 6: // sticky note
                  float[] point = map.at(p[0], p[1]);
                  PDAnnotationText note = new PDAnnotationText();
                  // An 18-point square icon whose top edge sits at the mapped mark point.
                  note.setRectangle(new PDRectangle(point[0], point[1] - 18, 18, 18));
                  note.setContents(mark.text);
                  note.setName("Note");
                  note.setColor(new PDColor(new float[]{1f, 0.78f, 0.34f},
                      PDDeviceRGB.INSTANCE));
                  note.setPrinted(true);
                  note.setTitlePopup("QUILLMARK");
                  imported.getAnnotations().add(note);
                  break;
                case 9: // text markup
                  // When writeMarkup returns false, xy is read as groups of four values (left,
                  // top, right, bottom), and a trailing partial group is skipped. Brush 1
                  // underlines along the bottom edge, with a width of 8% of the box height, at
                  // least 0.6 pt; a box 0.02 tall on a 792-pt page gives 15.84 × 0.08 ≈ 1.27 pt.
                  // Any other brush gets a translucent fill.
                  if (!PdfInk.writeMarkup(output2, imported, mark, map)) {
                    for (int i = 0; i + 3 < p.length; i += 4) {
                      if (mark.brush == 1)
                        line(stream, mark.color, map, p[i], p[i + 3], p[i + 2], p[i + 3],
                            Math.max(0.6f, (p[i + 3] - p[i + 1]) * visibleHeight * 0.08f));
                      else rect(stream, mark, map, p[i], p[i + 1], p[i + 2], p[i + 3]);
                    }
                  }
                  break;
                default:
                  // Every other mark type is drawn as an ink stroke.
                  PdfInk.writeInk(stream, mark, map, visibleWidth);
                  break;
              }
            }
          }
        }
      }
      if (output2.getNumberOfPages() < 1) throw new IOException("Select pages");
      // The output file is opened only after every page is built, so an earlier failure leaves the
      // output path untouched.
      try (OutputStream out = new PdfVisualEditor.LimitedOutput(new FileOutputStream(output))) {
        output2.save(out);
      }
    } finally {
      // Close errors are swallowed so that one failing close neither skips the rest nor hides the
      // original exception.
      for (PDDocument source : sources.values()) {
        try {
          source.close();
        } catch (Exception unused) {
        }
      }
    }
  }

  /**
   * The corners are sorted, so either diagonal order works. All four corners are mapped separately
   * because under 90 or 270 degree rotation the rectangle's sides swap axes; the fill is drawn at
   * 0.4 opacity.
   */
  static void rect(PDPageContentStream stream, PdfWorkspaceModel.Mark mark, PdfInk.Map map,
      float ax, float ay, float bx, float by) throws IOException {
    stream.saveGraphicsState();
    stream.setGraphicsStateParameters(PdfInk.gs(0.4f));
    // The colour is a packed 0xRRGGBB int, and its alpha byte is ignored.
    stream.setNonStrokingColor((mark.color >> 16) & 255, (mark.color >> 8) & 255,
        mark.color & 255);
    float left = Math.min(ax, bx);
    float top = Math.min(ay, by);
    float right = Math.max(ax, bx);
    float bottom = Math.max(ay, by);
    float[] first = map.at(left, top);
    stream.moveTo(first[0], first[1]);
    for (float[] corner : new float[][]{{right, top}, {right, bottom}, {left, bottom}}) {
      float[] p = map.at(corner[0], corner[1]);
      stream.lineTo(p[0], p[1]);
    }
    stream.closePath();
    stream.fill();
    stream.restoreGraphicsState();
  }

  /**
   * Strokes a straight segment between two page fractions; width is in points.
   */
  static void line(PDPageContentStream stream, int color, PdfInk.Map map, float ax, float ay,
      float bx, float by, float width) throws IOException {
    stream.saveGraphicsState();
    stream.setStrokingColor((color >> 16) & 255, (color >> 8) & 255, color & 255);
    stream.setLineWidth(width);
    float[] a = map.at(ax, ay);
    float[] b = map.at(bx, by);
    stream.moveTo(a[0], a[1]);
    stream.lineTo(b[0], b[1]);
    stream.stroke();
    stream.restoreGraphicsState();
  }

  static void text(PDDocument output, PDPageContentStream stream,
      PdfWorkspaceModel.Mark mark, PdfInk.Map map, float pageWidth, float pageHeight)
      throws IOException {
    String value = mark.text == null ? "" : mark.text;
    float[] p = mark.xy;
    if (value.isEmpty()) return;
    // A positive mark.width is the font size as a fraction of page width, so 0.02 on a 612-pt page
    // gives 12.24 pt. Otherwise the box width is raised to at least 80 pt, capped at the space
    // left to the right edge, then scaled by 64/1400 with a 6-pt minimum; p[0]=0.1 and p[2]=0.5
    // give 244.8 × 64/1400 ≈ 11.2 pt.
    float size = mark.width > 0
        ? mark.width * pageWidth
        : Math.max(6, Math.min(pageWidth - p[0] * pageWidth,
            Math.max(80, (p[2] - p[0]) * pageWidth)) * 64f / 1400f);
    // p[1] is the top of the text, and the baseline drops by one font size, or 92/64 of it,
    // converted to a page fraction.
    float bottom = p[1]
        + (mark.width > 0 ? size * 1.0f : 92f * size / 64f) / pageHeight;
    boolean latin = true;
    try {
      // encode throws for characters Helvetica cannot encode; such text is drawn as a bitmap
      // instead.
      PDType1Font.HELVETICA.encode(value);
    } catch (Throwable unused) {
      latin = false;
    }
    if (latin) {
      // Three mapped points, one point apart, give the text matrix its x and y axes, so the glyphs
      // follow the page rotation.
      float[] baseline = map.at(p[0], bottom);
      float[] right = map.at(p[0] + 1f / pageWidth, bottom);
      float[] up = map.at(p[0], bottom - 1f / pageHeight);
      stream.saveGraphicsState();
      stream.setNonStrokingColor((mark.color >> 16) & 255, (mark.color >> 8) & 255,
          mark.color & 255);
      stream.beginText();
      stream.setFont(PDType1Font.HELVETICA, size);
      stream.setTextMatrix(new Matrix(right[0] - baseline[0], right[1] - baseline[1],
          up[0] - baseline[0], up[1] - baseline[1], baseline[0], baseline[1]));
      stream.showText(value);
      stream.endText();
      stream.restoreGraphicsState();
      return;
    }
    // The bitmap is padded 8 px left, 8 px right and 4 px top and bottom, with the baseline at 4 -
    // ascent, and its width is capped at 6000 px.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(mark.color);
    paint.setTextSize(Pdf450Ws.textPx(paint, value));
    Paint.FontMetrics metrics = paint.getFontMetrics();
    int width = Math.max(8, (int) paint.measureText(value) + 16);
    int height = Math.max(8, (int) (metrics.descent - metrics.ascent) + 8);
    Bitmap bmp = Bitmap.createBitmap(Math.min(width, 6000), height, Bitmap.Config.ARGB_8888);
    new Canvas(bmp).drawText(value, 8, 4 - metrics.ascent, paint);
    try {
      PDImageXObject img = LosslessFactory.createFromImage(output, bmp);
      // scale turns bitmap pixels into points so the image matches size, and y0 puts the bitmap's
      // baseline row on the text baseline. Clamping x1 and y1 at 1 squeezes the image to fit
      // inside the page.
      float scale = size / paint.getTextSize();
      float x0 = p[0];
      float y0 = bottom - (4 - metrics.ascent) * scale / pageHeight;
      float x1 = Math.min(1f, x0 + bmp.getWidth() * scale / pageWidth);
      float y1 = Math.min(1f, y0 + bmp.getHeight() * scale / pageHeight);
      // The image origin is its visually lower-left corner, with axes toward the lower-right
      // corner and the top edge.
      float[] a = map.at(x0, y1);
      float[] b = map.at(x1, y1);
      float[] c = map.at(x0, y0);
      stream.drawImage(img, new Matrix(b[0] - a[0], b[1] - a[1], c[0] - a[0], c[1] - a[1],
          a[0], a[1]));
    } finally {
      // The bitmap is freed after embedding, or on failure.
      bmp.recycle();
    }
  }

  static String stampText() {
    // A fixed English locale keeps month names the same on every device.
    SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
    return "Quillmark PDF Tool \u00b7 Edited " + format.format(new Date());
  }

  /**
   * Returns true once output holds a stamped copy. The advanced engine counts as a success only if
   * it leaves a non-empty file; any error falls back to PDFBox, and if that also fails the output
   * is deleted.
   */
  static boolean stamp(Context context, File source, File output) {
    try {
      PdfAdvancedEngine.Output ax = new PdfAdvancedEngine.Output();
      ax.rabexStamp = true;
      ax.stampVerb = "Edited";
      PdfAdvancedEngine.edit(context, new PdfAdvancedEngine.Source(source), output, ax);
      if (output.isFile() && output.length() > 0L) return true;
    } catch (Throwable ignored) {
    }
    try {
      PDFBoxResourceLoader.init(context);
      try (PDDocument document = PDDocument.load(source, MemoryUsageSetting.setupTempFileOnly())) {
        // Only the last page is stamped; an empty document makes getPage(-1) throw, which returns
        // false.
        PDPage page = document.getPage(document.getNumberOfPages() - 1);
        PDRectangle box = page.getCropBox();
        int visible = ((page.getRotation() % 360) + 360) % 360;
        float width = visible == 90 || visible == 270 ? box.getHeight() : box.getWidth();
        float height = visible == 90 || visible == 270 ? box.getWidth() : box.getHeight();
        PdfInk.Map map = (x, y) -> PdfWorkspaceModel.pdf(x, y, visible, box.getLowerLeftX(),
            box.getLowerLeftY(), box.getWidth(), box.getHeight());
        String value = stampText();
        float fontSize = 7.5f;
        float margin = 18f;
        // Helvetica widths are in thousandths of the font size, so 40000 units at 7.5 pt gives 300
        // pt; on a 612-pt-wide page, x0 = 1 - 318/612 ≈ 0.48, right-aligning the text 18 pt from
        // the edge, with its baseline 18 pt above the bottom.
        float widthPts = PDType1Font.HELVETICA.getStringWidth(value) / 1000f * fontSize;
        float x0 = 1f - (widthPts + margin) / width;
        float y0 = 1f - margin / height;
        float[] baseline = map.at(x0, y0);
        float[] right = map.at(x0 + 1f / width, y0);
        float[] up = map.at(x0, y0 - 1f / height);
        try (PDPageContentStream stream = new PDPageContentStream(document, page,
            PDPageContentStream.AppendMode.APPEND, true, true)) {
          stream.saveGraphicsState();
          // The footer is light grey at 0.7 opacity.
          stream.setGraphicsStateParameters(PdfInk.gs(0.7f));
          stream.setNonStrokingColor(158, 158, 158);
          stream.beginText();
          stream.setFont(PDType1Font.HELVETICA, fontSize);
          stream.setTextMatrix(new Matrix(right[0] - baseline[0], right[1] - baseline[1],
              up[0] - baseline[0], up[1] - baseline[1], baseline[0], baseline[1]));
          stream.showText(value);
          stream.endText();
          stream.restoreGraphicsState();
        }
        try (OutputStream out = new PdfVisualEditor.LimitedOutput(new FileOutputStream(output))) {
          document.save(out);
        }
      }
      return true;
    } catch (Throwable ignored) {
      output.delete();
      return false;
    }
  }
}
