/*
 * Runs the invoker end to end on the sample report, which the class-wide setup compiles once, with
 * data from the in-memory H2 database that Example.connect opens. Most tests go through export,
 * which writes into a new file in the per-test folder and reads it back, so output can be checked
 * by content or by its leading bytes. The print test finds the stub print service and counts the
 * PNG pages it writes. The last test checks the extension order of TeamSimpleJasperReportsContext.
 */
package de.renleno.oracle4jasper.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.renleno.oracle4jasper.example.Example;
import de.renleno.oracle4jasper.internal.util.TeamSimpleJasperReportsContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.extensions.DefaultExtensionsRegistry;
import net.sf.jasperreports.repo.DefaultRepositoryService;
import net.sf.jasperreports.repo.FileRepositoryService;
import net.sf.jasperreports.repo.RepositoryService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class JasperLibraryInvokerTest {

    /**
     * The .jasper file exists only after compileReports has compiled it into the /reports folder
     * on the test class path.
     */
    private static final String REPORT = "reports/items.jasper";

    /**
     * A new folder for each test; the print test counts every file in it, so nothing else may be
     * written there during that test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void compileReports() throws Exception {
        // Compiles each .jrxml beside itself; toURI gives a File only when the resources are an
        // unpacked folder, not a jar.
        Example.compileReports(new File(JasperLibraryInvokerTest.class.getResource("/reports").toURI()));
    }

    /** Exports the sample report and returns the output read as ISO-8859-1 text. */
    private String export(String format, Optional<?> locale, Map<String, String> context,
                          String... parameters) throws Throwable {
        Map<String, Optional<String>> reportParameters = new HashMap<>();
        // Parameters come as name-value pairs; an odd count leaves the last name without a value
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2)
            reportParameters.put(parameters[i], Optional.of(parameters[i + 1]));
        // The file must exist before the call: the missing-file case in
        // reportsErrorsAsTheCodeChecksThem shows the invoker throws FileNotFoundException
        // otherwise.
        Path target = Files.createTempFile(this.dir, "out", "." + format);
        try (Connection connection = Example.connect()) {
            JasperLibraryInvoker.invokeJR(REPORT, Optional.of(target.toFile()), format, connection,
                    Map.of("locale", locale), context, reportParameters);
        }
        // ISO-8859-1 maps each byte to one char, so binary formats survive the read and their
        // leading bytes can be compared as text.
        return Files.readString(target, StandardCharsets.ISO_8859_1);
    }

    private String export(String format, String... parameters) throws Throwable {
        return export(format, Optional.empty(), Map.of(), parameters);
    }

    @Test
    void exportsEveryFormatWithTheRowsOfMinQtyAndTheSubreport() throws Throwable {
        for (String format : List.of("html", "XML", "CSV")) {
            // MIN_QTY 5 must keep Wrench, drop Hammer and reach the subreport, so each text format
            // shows both the main query and the subreport got the value.
            String text = export(format, "MIN_QTY", "5");
            assertTrue(text.contains("Wrench") && text.contains("Subreport: at least 5 pieces"), text);
            assertFalse(text.contains("Hammer"), text);
        }
        assertTrue(export("PDF").startsWith("%PDF"));
        // DOC is expected to start with the ZIP signature PK, just like DOCX and XLSX.
        assertTrue(export("DOC").startsWith("PK"));
        assertTrue(export("DOCX").startsWith("PK"));
        assertTrue(export("XLSX").startsWith("PK"));
        assertTrue(export("XLS").startsWith("\u00d0\u00cf\u0011\u00e0"));
        // The overload without a format writes DEFAULT_FORMAT.
        File target = Files.createFile(this.dir.resolve("default")).toFile();
        try (Connection connection = Example.connect()) {
            JasperLibraryInvoker.invokeJR(REPORT, Optional.of(target), connection,
                    Map.of("locale", Optional.empty()), Map.of(), Map.of());
        }
        // Only the PDF header is checked, so DEFAULT_FORMAT is expected to be PDF.
        assertTrue(Files.readString(target.toPath(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    void convertsReportParametersToTheDeclaredTypes() throws Throwable {
        // Blank values show how each declared type treats an empty string: TITLE stays an empty
        // text, LIMIT becomes null.
        String csv = export("CSV", "TITLE", "", "FLAG", "true", "LIMIT", "", "RATIO", "1.5", "FACTOR", "2.5",
                "RATE", "0.19", "MIN_QTY", "100");
        // The header line prints the empty TITLE in brackets, then the locale, then FLAG as true,
        // LIMIT as null and the three decimals unchanged.
        assertTrue(csv.startsWith("[] ") && csv.contains(" true null 1.5 2.5 0.19,"), csv);
        // Only rows shaped name,quantity,... are counted; MIN_QTY 100 must leave exactly one item.
        assertEquals(1, csv.lines().filter(l -> l.matches("\\w+,\\d+,.*")).count(), csv);
        // A value that is no number fails the conversion with NumberFormatException, which reaches
        // the caller unwrapped, unlike the SQL failure below.
        assertThrows(NumberFormatException.class, () -> export("CSV", "MIN_QTY", "many"));
    }

    @Test
    void localeAndContextParametersShapeTheOutput() throws Throwable {
        String csv = export("CSV", Optional.of(Locale.GERMANY),
                Map.of("net.sf.jasperreports.export.csv.field.delimiter", ";"), "MIN_QTY", "5");
        // The locale appears after the title's closing bracket, and the price uses a point for
        // thousands and a comma for decimals, with ; between fields.
        assertTrue(csv.contains("] de_DE ") && csv.contains("Saw;7;1.234,50"), csv);
    }

    @Test
    void embedsTheFontsOfTheFontFolders() throws Throwable {
        // This check runs before setupFonts is called in this test.
        assertFalse(export("PDF").contains("DejaVuSans"));
        // The leading ; adds an empty folder entry ahead of the DejaVu folder, which must exist on
        // the machine running the test.
        JasperLibraryInvoker.setupFonts(Optional.of(";/usr/share/fonts/truetype/dejavu"));
        // In PDF a prefix of six capital letters and + marks an embedded font subset, so the match
        // proves the font was embedded, not only named.
        assertTrue(export("PDF").matches("(?s).*/BaseFont/[A-Z]{6}\\+DejaVuSans\\b.*"));
    }

    @Test
    void fillsFromTheDataAdapterBesideTheReport() throws Throwable {
        // The adapter file is named relative to the report, not to the working folder.
        String csv = export("CSV", "J4O_DATA_ADAPTER", "items-adapter.xml");
        assertTrue(csv.contains("Chisel,4,6.40") && !csv.contains("Bolt"), csv);
    }

    @Test
    void reportsErrorsAsTheCodeChecksThem() throws Throwable {
        assertThrows(IllegalArgumentException.class, () -> export("ODT"));
        // This overload takes no target file; given PDF and a null connection it throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> JasperLibraryInvoker.invokeJR(REPORT, "PDF", null,
                Map.of(), Map.of(), Map.of()));
        assertThrows(FileNotFoundException.class, () -> JasperLibraryInvoker.invokeJR(REPORT,
                Optional.of(this.dir.resolve("missing.pdf").toFile()), "PDF", Example.connect(),
                Map.of("locale", Optional.empty()), Map.of(), Map.of()));
        // A database without the ITEMS table makes the report's SQL fail.
        Throwable e = assertThrows(Throwable.class, () -> JasperLibraryInvoker.invokeJR(REPORT,
                Optional.of(Files.createFile(this.dir.resolve("x.pdf")).toFile()), "PDF",
                DriverManager.getConnection("jdbc:h2:mem:"), Map.of("locale", Optional.empty()), Map.of(), Map.of()));
        // Fill failures come back as exactly Exception, whose message names the JasperReports
        // exception and whose cause carries the H2 error.
        assertEquals(Exception.class, e.getClass());
        assertTrue(e.getMessage().contains("net.sf.jasperreports.engine.JRException"), e.getMessage());
        assertTrue(e.getCause().getMessage().contains("org.h2.jdbc.JdbcSQLSyntaxErrorException"));
    }

    @Test
    void printsOnTheChosenServiceAsManyCopiesAsAsked() throws Throwable {
        // loadPrintServices must list the stub printer from the test class path; orElseThrow fails
        // the test if it does not.
        PrintService printer = Arrays.stream(JasperLibraryInvoker.loadPrintServices())
                .filter(s -> s.getName().equals("Stub Printer")).findFirst().orElseThrow();
        // Process-wide setting: the stub writes its PNG pages into this test's folder so they can
        // be counted.
        System.setProperty("stub.printer.dir", this.dir.toString());
        // A mutable HashMap, since the steps below put and replace entries between calls.
        Map<String, Optional<?>> meta = new HashMap<>(Map.of("locale", Optional.empty(),
                "destination", Optional.of(printer)));
        // Each run reads meta as it is at that moment.
        Executable print = () -> {
            try (Connection connection = Example.connect()) {
                JasperLibraryInvoker.invokeJR(REPORT, "PRINT", connection, meta, Map.of(), Map.of());
            }
        };
        assertThrows(IllegalArgumentException.class, print);
        meta.put("copies", Optional.of("2"));
        // Neither a missing copies entry nor the String "2" is accepted; copies must be an
        // Integer.
        assertThrows(IllegalArgumentException.class, print);
        meta.put("copies", Optional.of(2));
        meta.put("destination", Optional.empty());
        assertEquals("Destination was null during print report process!",
                assertThrows(RuntimeException.class, print).getMessage());
        meta.put("destination", Optional.of(printer));
        // The rejected calls above write no page, since exactly two files are expected after this
        // one.
        print.execute();
        // One page, two copies; the title's text leaves dark pixels on the white page.
        File[] pages = this.dir.toFile().listFiles();
        // One page printed twice gives two PNG files.
        assertEquals(2, pages.length);
        BufferedImage page = ImageIO.read(pages[0]);
        // The low byte is the blue channel; below 128 on the white page means something dark was
        // drawn near the top left.
        assertTrue(IntStream.range(0, 200).anyMatch(x -> (page.getRGB(x, 25) & 0xff) < 128));
    }

    @Test
    void contextPutsItsOwnExtensionsBeforeThoseOfTheRegistry() {
        TeamSimpleJasperReportsContext context = new TeamSimpleJasperReportsContext(
                DefaultJasperReportsContext.getInstance(), new DefaultExtensionsRegistry());
        // Set here, FileRepositoryService must come first; DefaultRepositoryService comes from the
        // registry.
        context.setExtensions(RepositoryService.class, List.of(new FileRepositoryService(context, ".", false)));
        // Exactly two classes: the registry adds only DefaultRepositoryService for this type.
        assertEquals(List.of(FileRepositoryService.class, DefaultRepositoryService.class), context
                .getExtensions(RepositoryService.class).stream().map(Object::getClass).collect(Collectors.toList()));
    }
}
