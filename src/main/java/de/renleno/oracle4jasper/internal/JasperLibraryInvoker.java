package de.renleno.oracle4jasper.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;
import java.util.Optional;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Entry point that resolves a compiled report from the class path and runs it through
 * TeamJasperExporter.
 */
public class JasperLibraryInvoker {

    public static String DEFAULT_FORMAT = "PDF";

    /** Load print services from local machine
     * @return list of print services
     */
    public static PrintService[] loadPrintServices() {
        // Null flavor and null attributes mean no filtering, so every print service the machine
        // reports is returned.
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    public static void setupFonts(Optional<String> srcDir) {
        // An empty Optional sets up no fonts, and reports then get an empty font family list.
        if (srcDir.isPresent())
            TeamFontRegistry.setupFonts(srcDir.get());
    }

    public static void invokeJR(String mainJasper, Optional<File> target, Connection connection,
                                Map<String, Optional<?>> metaParameters, Map<String, String> contextParameters,
                                Map<String, Optional<String>> reportParameters) throws Throwable {
        invokeJR(mainJasper, target, DEFAULT_FORMAT, connection, metaParameters, contextParameters, reportParameters);
    }

    public static void invokeJR(String mainJasper, String format, Connection connection,
                                Map<String, Optional<?>> metaParameters, Map<String, String> contextParameters,
                                Map<String, Optional<String>> reportParameters) throws Throwable {
        // Without a target the only accepted format is PRINT; any other format fails the check
        // below.
        invokeJR(mainJasper, Optional.empty(), format, connection, metaParameters, contextParameters, reportParameters);
    }

    /**
     * @param mainJasper         name of the jasper file, resolved via the context class loader
     * @param target             target file; may only be empty for format PRINT
     * @param format             PDF, XLS, .. or PRINT (last one is special option in order to print)
     * @param connection         database connection
     * @param metaParameters     parameters enabling some special features like printing
     * @param contextParameters  parameters setting up special behaviour of JasperReports library itself
     * @param reportParameters   actual parameters for respective report
     * @throws Throwable         error in JasperReports library
     */
    public static void invokeJR(String mainJasper, Optional<File> target, String format, Connection connection,
                                Map<String, Optional<?>> metaParameters, Map<String, String> contextParameters,
                                Map<String, Optional<String>> reportParameters) throws Throwable {
        // Paths.get only accepts URIs of an installed file system, so the report has to lie in a
        // plain directory, not inside a jar.
        URL url = Thread.currentThread().getContextClassLoader().getResource(mainJasper);
        if (url == null)
            throw new FileNotFoundException("Cannot find file\"" + mainJasper + "\"");
        URI uri = url.toURI();
        File src = Paths.get(uri).toFile();
        if (!src.exists() || !src.isFile())
            throw new FileNotFoundException("Cannot find file\"" + src.toURI() + "\"");
        // Case-insensitive, so "pdf" and "PDF" both work; an unknown name throws
        // IllegalArgumentException from valueOf.
        ExportFormat enumFormat = ExportFormat.valueOf(format.toUpperCase());
        if (target.isEmpty() && enumFormat != ExportFormat.PRINT)
            throw new IllegalArgumentException("There needs to be a provided target file for export format " + format);
        // For PRINT the exporter receives a null target and never touches it.
        new TeamJasperExporter(src, target.orElse(null), enumFormat, connection, metaParameters,
                contextParameters, reportParameters).deploy();
    }
}
