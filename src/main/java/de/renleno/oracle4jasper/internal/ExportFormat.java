package de.renleno.oracle4jasper.internal;

/**
 * Output formats of a report run; PRINT sends the report to a print service instead of a file.
 */
public enum ExportFormat {
    PDF, HTML, DOC, DOCX, XLS, XLSX, CSV, XML, PRINT
}
