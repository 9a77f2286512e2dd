package de.renleno.oracle4jasper.example;

import de.renleno.oracle4jasper.internal.JasperLibraryInvoker;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.print.PrintService;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Does the caller's part around the library and nothing else:
 * Example &lt;reports folder&gt; &lt;report.jasper&gt; &lt;format&gt; &lt;target file | printer name&gt; [NAME=value ...].
 * System properties: fonts (";"-separated folders), jdbc.url, locale (e.g. de_DE), copies (PRINT).
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        File folder = new File(args[0]);
        compileReports(folder);
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{folder.toURI().toURL()},
                Thread.currentThread().getContextClassLoader()));
        JasperLibraryInvoker.setupFonts(Optional.ofNullable(System.getProperty("fonts")));
        Map<String, Optional<?>> metaParameters = new HashMap<>();
        metaParameters.put("locale", Optional.ofNullable(System.getProperty("locale"))
                .map(l -> Locale.forLanguageTag(l.replace('_', '-'))));
        // Names of JasperReports properties go to the context, all others to the report.
        Map<String, String> contextParameters = new HashMap<>();
        Map<String, Optional<String>> reportParameters = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair[0].startsWith("net.sf.jasperreports."))
                contextParameters.put(pair[0], pair[1]);
            else
                reportParameters.put(pair[0], Optional.of(pair[1]));
        }
        try (Connection connection = connect()) {
            if (args[2].equalsIgnoreCase("PRINT")) {
                // The fourth argument names the printer.
                PrintService destination = null;
                for (PrintService service : JasperLibraryInvoker.loadPrintServices()) {
                    System.out.println("print service: " + service.getName());
                    if (service.getName().equals(args[3]))
                        destination = service;
                }
                metaParameters.put("destination", Optional.ofNullable(destination));
                metaParameters.put("copies", Optional.of(Integer.getInteger("copies", 1)));
                JasperLibraryInvoker.invokeJR(args[1], args[2], connection, metaParameters, contextParameters,
                        reportParameters);
                return;
            }
            // The exporters write only into an existing file.
            File target = new File(args[3]);
            target.createNewFile();
            JasperLibraryInvoker.invokeJR(args[1], Optional.of(target), args[2], connection, metaParameters,
                    contextParameters, reportParameters);
            System.out.println(target.getAbsolutePath() + ": " + target.length() + " bytes");
        }
    }

    /**
     * Compiles each .jrxml of the folder to a .jasper beside it, as a report designer does.
     */
    public static void compileReports(File folder) throws JRException {
        for (File jrxml : folder.listFiles((dir, name) -> name.endsWith(".jrxml")))
            JasperCompileManager.compileReportToFile(jrxml.getPath(), jrxml.getPath().replace(".jrxml", ".jasper"));
    }

    /**
     * Opens the database of the system property jdbc.url; by default a new in-memory one holding
     * the sample items.
     */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("jdbc.url",
                "jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:reports/items.sql'"));
    }
}
