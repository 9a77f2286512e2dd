package de.renleno.oracle4jasper.internal.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fonts.FontFamily;
import net.sf.jasperreports.engine.fonts.SimpleFontFamily;

import org.jboss.logging.Logger;

/**
 * Turns the TrueType and OpenType files of a folder into font families for JasperReports.
 */
public class FontImporter {

    private static final Logger log = Logger.getLogger(FontImporter.class);

    /**
     * Adds one family per family name found in the .ttf and .otf files of the folder and its
     * sub-folders. The normal, bold, italic and bold-italic faces follow the font names; the first
     * file found for a face keeps it. The fonts are embedded in PDF with Identity-H encoding.
     */
    public static void analyzeFolder(List<FontFamily> fontFamilies, File folder, JasperReportsContext context) {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            files = paths.filter(p -> p.toString().toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf)"))
                    .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path file : files) {
            Font font;
            try {
                font = Font.createFont(Font.TRUETYPE_FONT, file.toFile());
            } catch (FontFormatException | IOException e) {
                log.warn("Skipped \"" + file + "\", it cannot be read as a font.", e);
                continue;
            }
            String familyName = font.getFamily(Locale.ENGLISH);
            SimpleFontFamily family = (SimpleFontFamily) fontFamilies.stream()
                    .filter(f -> f instanceof SimpleFontFamily && familyName.equals(f.getName()))
                    .findFirst().orElseGet(() -> {
                        SimpleFontFamily created = new SimpleFontFamily(context);
                        created.setName(familyName);
                        created.setPdfEncoding("Identity-H");
                        created.setPdfEmbedded(true);
                        fontFamilies.add(created);
                        return created;
                    });
            String faceName = font.getFontName(Locale.ENGLISH).toLowerCase(Locale.ROOT);
            boolean bold = faceName.contains("bold");
            boolean italic = faceName.contains("italic") || faceName.contains("oblique");
            String path = file.toAbsolutePath().toString();
            if (bold && italic) {
                if (family.getBoldItalicFace() == null) family.setBoldItalic(path);
            } else if (bold) {
                if (family.getBoldFace() == null) family.setBold(path);
            } else if (italic) {
                if (family.getItalicFace() == null) family.setItalic(path);
            } else if (family.getNormalFace() == null) {
                family.setNormal(path);
            }
        }
    }
}
