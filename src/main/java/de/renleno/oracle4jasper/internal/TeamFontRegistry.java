/*
 * Loads font families on a background thread from a semicolon-separated list of folders and hands
 * them out through a future that readers block on. setupFonts starts the work and getFontFamilies
 * waits for its result, so callers only see complete lists; each setupFonts call replaces the
 * stored future.
 */
package de.renleno.oracle4jasper.internal;

import de.renleno.oracle4jasper.internal.util.FontImporter;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.fonts.FontFamily;

import org.jboss.logging.Logger;

public class TeamFontRegistry {

    private static final Logger log = Logger.getLogger(TeamFontRegistry.class);

    private static Optional<Future<List<FontFamily>>> FONT_FAMILIES = Optional.empty();

    /**
     * Returns at once; the thread fills a new list, and the future is completed in finally, so
     * waiters are released even after a RuntimeException and receive whatever was collected up to
     * then.
     */
    public static void setupFonts(String srcDirs) {
        CompletableFuture<List<FontFamily>> fontFamiliesFuture = new CompletableFuture<>();
        (new Thread() {
            @Override
            public void run() {
                List<FontFamily> fontFamilies = new LinkedList<>();
                try {
                    DefaultJasperReportsContext context = DefaultJasperReportsContext.getInstance();
                    // Empty segments are dropped, so "a;;b" scans folder "a" and then "b", in that
                    // order, all into the same list.
                    Arrays.stream(srcDirs.split(";")).filter((String s) -> !s.equals("")).sequential()
                            .forEachOrdered(srcDir -> FontImporter.analyzeFolder(
                                    fontFamilies, new File(srcDir), context)
                            );
                    log.info("Fonts initialized from \"" + srcDirs + "\"");
                } catch (RuntimeException e) {
                    log.error("Error during font setup.", e);
                } finally {
                    fontFamiliesFuture.complete(fontFamilies);
                }
            }
        }).start();
        FONT_FAMILIES = Optional.of(fontFamiliesFuture);
    }

    /**
     * Blocks until the latest setupFonts thread has finished; if setupFonts was never called, an
     * empty list is returned without waiting.
     */
    static List<FontFamily> getFontFamilies() throws InterruptedException, ExecutionException {
        return FONT_FAMILIES.isPresent() ? FONT_FAMILIES.get().get() : new LinkedList<>();
    }
}
