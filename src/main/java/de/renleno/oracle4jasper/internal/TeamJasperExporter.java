/*
 * Turns one compiled report file into a filled report and exports it to a file or a printer.
 * deploy builds a JasperReports context for this run, with fonts from TeamFontRegistry, a file
 * repository rooted at the report's folder and the caller's context properties. It then loads the
 * report and converts the caller's string parameters to the value classes the report declares. It
 * fills with either a data adapter or the JDBC connection and runs the exporter chosen by the
 * format. The two inner classes read the outer instance's fields directly.
 */
package de.renleno.oracle4jasper.internal;

import de.renleno.oracle4jasper.internal.util.ExceptionPropagation;
import de.renleno.oracle4jasper.internal.util.TeamSimpleJasperReportsContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fonts.FontFamily;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;
import net.sf.jasperreports.extensions.DefaultExtensionsRegistry;
import net.sf.jasperreports.repo.FileRepositoryPersistenceServiceFactory;
import net.sf.jasperreports.repo.FileRepositoryService;
import net.sf.jasperreports.repo.PersistenceServiceFactory;
import net.sf.jasperreports.repo.RepositoryService;

public class TeamJasperExporter {

    /**
     * target is null when the caller gave no file, which is only allowed for PRINT; only the print
     * path never touches it.
     */
    private final File src, target;
    private final ExportFormat format;
    private final Connection connection;
    /**
     * Keys read here are "locale" (Locale), "copies" (Integer, bare or in an Optional) and
     * "destination" (PrintService).
     */
    private final Map<String, Optional<?>> metaParameters;
    private final Map<String, String> contextParameters;
    private final Map<String, Optional<String>> reportParameters;
    private final FormatToExporterBuilder formatToExporterBuilder;
    private final JRParameterInterpreter jrParameterInterpreter;

    public TeamJasperExporter(File src, File target, ExportFormat format, Connection connection,
                              Map<String, Optional<?>> metaParameters, Map<String, String> contextParameters,
                              Map<String, Optional<String>> reportParameters) {
        this.src = src;
        this.target = target;
        this.format = format;
        this.connection = connection;
        this.reportParameters = reportParameters;
        this.metaParameters = metaParameters;
        this.contextParameters = contextParameters;
        this.formatToExporterBuilder = new FormatToExporterBuilder();
        this.jrParameterInterpreter = new JRParameterInterpreter();
    }

    /**
     * Order matters: the context is built first, because it waits for font loading and supplies
     * the repository used while filling, and the same context is then handed to the exporter.
     */
    public void deploy() throws Throwable {
        Optional<?> optReportLocale = this.metaParameters.get("locale");
        JasperReportsContext context= setupContext();
        try (FileInputStream mainJasperFileInputStream = new FileInputStream(this.src)) {
            JasperReport jasperReport = (JasperReport) JRLoader.loadObject(mainJasperFileInputStream);
            // Only CSV and HTML exports use this encoding; when the report has no such property,
            // the exporters' default is used.
            Optional<String> charEncoding = Optional.ofNullable(jasperReport.getPropertiesMap()
                    .getProperty("net.sf.jasperreports.export.character.encoding"));
            // Collectors.toMap throws IllegalStateException on two parameters with the same name.
            Map<String, JRParameter> parameterDefs = Arrays.stream(jasperReport.getParameters())
                    .collect(Collectors.toMap(p -> p.getName(), p -> p));
            // Only parameters the caller supplied are put into the map; report parameters the
            // caller did not pass are left out and fall back to the report's own handling.
            Map<String, Object> fillParameters = this.jrParameterInterpreter.castReportParameters(parameterDefs);
            // Put after the conversion, so a meta locale overrides any REPORT_LOCALE passed among
            // the report parameters.
            if (optReportLocale.isPresent()) {
                fillParameters.put(JRParameter.REPORT_LOCALE, (Locale) optReportLocale.get());
            }

            JasperPrint print;
            // A non-null J4O_DATA_ADAPTER report parameter switches the fill to the named data
            // adapter, and the JDBC connection is not passed; otherwise the report is filled from
            // the connection.
            if (fillParameters.get("J4O_DATA_ADAPTER") != null)
            {
                jasperReport.setProperty("net.sf.jasperreports.data.adapter", fillParameters.get("J4O_DATA_ADAPTER").toString());
                print = JasperFillManager.getInstance(context).fill(jasperReport, fillParameters);

            }
            else
            {
                print = JasperFillManager.getInstance(context).fill(jasperReport, fillParameters, this.connection);
            }

            // The exporter is built and run right away; it writes to the target file or sends the
            // pages to the printer.
            this.formatToExporterBuilder.createExporter(context, print, charEncoding)
                    .exportReport();
        } catch (JRException e) {
            // Only JRException is routed through ExceptionPropagation, and what it returns is
            // thrown; IO, parsing and argument errors propagate unchanged.
            throw ExceptionPropagation.getExceptionForPropagationToInvokingLevel(e);
        }
    }

    /**
     * Builds a new context over the shared default instance, so properties and extensions set
     * here, and later the HTML image property, stay with this run.
     */
    private JasperReportsContext setupContext() throws InterruptedException, ExecutionException, URISyntaxException {
        DefaultJasperReportsContext defaultContext = DefaultJasperReportsContext.getInstance();
        SimpleJasperReportsContext context = new TeamSimpleJasperReportsContext(defaultContext, new DefaultExtensionsRegistry());
        String srcRoot = this.src.getParentFile().getAbsolutePath();
        // This call blocks until the background font loading has finished.
        context.setExtensions(FontFamily.class, TeamFontRegistry.getFontFamilies());
        // Relative resource references in the report, such as subreports or images, are looked up
        // in the folder that holds the main report file.
        context.setExtensions(RepositoryService.class, Collections.singletonList(new FileRepositoryService(
                context, srcRoot, false)));
        context.setExtensions(PersistenceServiceFactory.class, Collections.singletonList(
                FileRepositoryPersistenceServiceFactory.getInstance()));
        // Points the report compiler's classpath at the location JRCompiler was loaded from, so
        // that expressions compiled at fill time can see the library classes.
        File jasperReportsLocation = new File(JRCompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        context.setProperty("net.sf.jasperreports.compiler.classpath", jasperReportsLocation.getAbsolutePath());
        // Applied last, so a caller entry with the same key replaces the compiler classpath set
        // above.
        for(Map.Entry<String, String> e : this.contextParameters.entrySet()) {
            context.setProperty(e.getKey(), e.getValue());
        }
        return context;
    }

    /**
     * Picks and configures the exporter for the outer format, writing to the outer target or, for
     * PRINT, to a print service.
     */
    private class FormatToExporterBuilder {

        private Exporter<?, ?, ?, ?> createExporter(JasperReportsContext context, JasperPrint print,
                                                    Optional<String> charEncoding) throws FileNotFoundException {
            // DOC and DOCX both produce a DOCX file; PDF and any format without its own case fall
            // through to the PDF exporter.
            switch (TeamJasperExporter.this.format) {
                case HTML: return this.getHtmlExporter(context, print, charEncoding);
                case PRINT: return this.getPrintExporter(context, print);
                case DOC: case DOCX: return this.getDocxExporter(context, print);
                case XLS: return this.getXlsExporter(context, print);
                case XLSX: return this.getXlsxExporter(context, print);
                case CSV: return this.getCsvExporter(context, print, charEncoding);
                case XML: return this.getXmlExporter(context, print);
                default: return this.getPdfExporter(context, print);
            }
        }

        private JRCsvExporter getCsvExporter(JasperReportsContext context, JasperPrint print,
                                             Optional<String> charEncoding)
                throws FileNotFoundException {
            // Every file exporter requires the target to exist already as a regular file; it is
            // not created here, and a missing file or a directory raises FileNotFoundException.
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRCsvExporter csvExporter = new JRCsvExporter(context);
            csvExporter.setExporterInput(new SimpleExporterInput(print));
            SimpleWriterExporterOutput exporterOutput;
            // With an encoding from the report, for example "UTF-8", the text is written in it;
            // without one, the writer output's default is used.
            if (charEncoding.isPresent())
                exporterOutput = new SimpleWriterExporterOutput(
                        TeamJasperExporter.this.target, charEncoding.get());
            else
                exporterOutput = new SimpleWriterExporterOutput(TeamJasperExporter.this.target);
            csvExporter.setExporterOutput(exporterOutput);
            return csvExporter;
        }

        private Exporter<?, ?, ?, ?> getXmlExporter(JasperReportsContext context, JasperPrint print)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRXmlExporter xmlExporter = new JRXmlExporter(context);
            xmlExporter.setExporterInput(new SimpleExporterInput(print));
            xmlExporter.setExporterOutput(new SimpleXmlExporterOutput(TeamJasperExporter.this.target));
            return xmlExporter;
        }

        private JRPdfExporter getPdfExporter(JasperReportsContext context, JasperPrint print)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRPdfExporter pdfExporter = new JRPdfExporter(context);
            pdfExporter.setExporterInput(new SimpleExporterInput(print));
            pdfExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(TeamJasperExporter.this.target));
            return pdfExporter;
        }

        private JRDocxExporter getDocxExporter(JasperReportsContext context, JasperPrint print)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRDocxExporter docExporter = new JRDocxExporter(context);
            docExporter.setExporterInput(new SimpleExporterInput(print));
            docExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(TeamJasperExporter.this.target));
            return docExporter;
        }

        private Exporter<?, ?, ?, ?> getXlsExporter(JasperReportsContext context, JasperPrint print)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRXlsExporter xlsExporter = new JRXlsExporter(context);
            xlsExporter.setExporterInput(new SimpleExporterInput(print));
            xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(TeamJasperExporter.this.target));
            return xlsExporter;
        }

        private Exporter<?, ?, ?, ?> getXlsxExporter(JasperReportsContext context, JasperPrint print)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            JRXlsxExporter xlsxExporter = new JRXlsxExporter(context);
            xlsxExporter.setExporterInput(new SimpleExporterInput(print));
            xlsxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(TeamJasperExporter.this.target));
            return xlsxExporter;
        }

        private HtmlExporter getHtmlExporter(JasperReportsContext context, JasperPrint print,
                                             Optional<String> charEncoding)
                throws FileNotFoundException {
            if (!TeamJasperExporter.this.target.exists() || !TeamJasperExporter.this.target.isFile())
                throw new FileNotFoundException("Cannot find file\"" + TeamJasperExporter.this.target.toURI() + "\"");
            // Set on this run's context before the exporter is created, so images are embedded
            // into the HTML instead of being written as separate files.
            context.setProperty("net.sf.jasperreports.export.html.embed.image", "true");
            HtmlExporter htmlExporter = new HtmlExporter(context);
            htmlExporter.setConfiguration(new SimpleHtmlExporterConfiguration());
            htmlExporter.setExporterInput(new SimpleExporterInput(print));
            if (!charEncoding.isPresent())
                htmlExporter.setExporterOutput(new SimpleHtmlExporterOutput(TeamJasperExporter.this.target));
            else
                htmlExporter.setExporterOutput(new SimpleHtmlExporterOutput(
                        TeamJasperExporter.this.target, charEncoding.get()));
            return htmlExporter;
        }

        /**
         * Uses only metaParameters and never the target. Copies must resolve to an Integer, either
         * bare or inside a present Optional; anything else, including an empty Optional, ends in
         * IllegalArgumentException.
         */
        private JRPrintServiceExporter getPrintExporter(JasperReportsContext context, JasperPrint print) {
            JRPrintServiceExporter exporter = new JRPrintServiceExporter(context);
            SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();

            PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
            Object copies = TeamJasperExporter.this.metaParameters.get("copies");
            if (copies instanceof Optional && ((Optional<?>) copies).isPresent())
                copies = ((Optional<?>) copies).get();
            if (copies instanceof Integer) {
                printRequestAttributeSet.add(new Copies((int) copies));
                // Paper is always ISO A4, and orientation follows the report: a landscape report
                // is printed landscape, every other value portrait.
                printRequestAttributeSet.add(MediaSizeName.ISO_A4);
                if (print.getOrientationValue() == OrientationEnum.LANDSCAPE)
                    printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
                else
                    printRequestAttributeSet.add(OrientationRequested.PORTRAIT);
                Optional<?> optDestination = TeamJasperExporter.this.metaParameters.get("destination");
                // An empty destination Optional aborts printing with a RuntimeException.
                if (optDestination.isEmpty())
                    throw new RuntimeException("Destination was null during print report process!");
                PrintService destination = (PrintService)optDestination.get();
                PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
                // The printer name is copied from the chosen service, with no locale, into the
                // service attributes.
                printServiceAttributeSet.add(new PrinterName(destination.getName(), null));
                configuration.setPrintService(destination);
                configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
                configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
                // Both dialogs are off, so the job goes straight to the destination with no user
                // interaction.
                configuration.setDisplayPageDialog(false);
                configuration.setDisplayPrintDialog(false);
                exporter.setConfiguration(configuration);
                exporter.setExporterInput(new SimpleExporterInput(print));
            } else
                throw new IllegalArgumentException();
            return exporter;
        }
    }

    /**
     * Converts the caller's string values into objects matching the value classes the report
     * declares.
     */
    private class JRParameterInterpreter {

        /**
         * Keys are kept as given, and every caller entry is converted; an entry whose name the
         * report does not declare stays a plain string.
         */
        private Map<String, Object> castReportParameters(Map<String, JRParameter> parameterDefs) {
            Map<String, Object> castParameters = new HashMap<>();
            TeamJasperExporter.this.reportParameters.entrySet().forEach((e) ->
                    castParameters.put(e.getKey(), this.getInterpretedObjectOfStringRep(parameterDefs, e))
            );
            return castParameters;
        }

        /**
         * Conversion rules, for example: an empty Optional gives null; "42" for an Integer
         * parameter gives 42; "" gives "" for a String parameter and null for any other class; a
         * value that does not parse, such as "4x" for Long, throws NumberFormatException.
         */
        private Object getInterpretedObjectOfStringRep(Map<String, JRParameter> parameterDefs,
                                                       Map.Entry<String, Optional<String>> e) {
            Optional<String> optStringRep = e.getValue();
            if (optStringRep.isEmpty()) return null;
            JRParameter parameterDef = parameterDefs.get(e.getKey());
            String stringRep = optStringRep.get();
            if (parameterDef == null) return stringRep; // no definition available

            Class<?> classDef = parameterDef.getValueClass();
            if (stringRep.equals("")) {
                if (String.class.equals(classDef)) return "";
                else return null;
            }

            // Boolean.parseBoolean maps only "true", ignoring case, to true, so "yes" becomes
            // false. Classes not listed here, such as dates, receive the raw string.
            if (Boolean.class.equals(classDef)) return Boolean.parseBoolean(stringRep);
            else if (Integer.class.equals(classDef)) return Integer.parseInt(stringRep);
            else if (Long.class.equals(classDef)) return Long.parseLong(stringRep);
            else if (Float.class.equals(classDef)) return Float.parseFloat(stringRep);
            else if (Double.class.equals(classDef)) return Double.parseDouble(stringRep);
            else if (BigDecimal.class.equals(classDef)) return new BigDecimal(stringRep);
            else return stringRep;
        }
    }
}
