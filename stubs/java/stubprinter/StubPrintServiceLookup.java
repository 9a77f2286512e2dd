// Stand-in for a printer: these machines have none. Reports one print service, "Stub Printer",
// whose jobs render each page into a PNG image in the folder of the system property
// stub.printer.dir (default: the temp folder). On the test class path only.
package stubprinter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class StubPrintServiceLookup extends PrintServiceLookup {

    private static final PrintService PRINTER = new Printer();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[]{PRINTER};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return PRINTER;
    }

    /** The printer: takes what Java's printer job hands to a print service that is not native. */
    static class Printer implements PrintService {

        private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE,
                DocFlavor.SERVICE_FORMATTED.PRINTABLE};

        public String getName() {
            return "Stub Printer";
        }

        public DocPrintJob createPrintJob() {
            return new Job(this);
        }

        public DocFlavor[] getSupportedDocFlavors() {
            return FLAVORS.clone();
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return FLAVORS[0].equals(flavor) || FLAVORS[1].equals(flavor);
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        /**
         * Returns null, where the PrintService interface calls for this service's set of
         * attributes.
         */
        public PrintServiceAttributeSet getAttributes() {
            return null;
        }

        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return null;
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return null;
        }

        /**
         * Reports no attribute category as supported, unlike real services, which support Copies;
         * the job below reads Copies anyway.
         */
        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return false;
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return null;
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
                                                  AttributeSet attributes) {
            return null;
        }

        public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
            return false;
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }

    /** One print job: renders every page, as many times as Copies says, into PNG files. */
    static class Job implements DocPrintJob {

        private final PrintService printer;

        Job(PrintService printer) {
            this.printer = printer;
        }

        public PrintService getPrintService() {
            return this.printer;
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            File dir = new File(System.getProperty("stub.printer.dir", System.getProperty("java.io.tmpdir")));
            Copies copies = attributes == null ? null : (Copies) attributes.get(Copies.class);
            try {
                Object data = doc.getPrintData();
                Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
                for (int copy = 1; copy <= (copies == null ? 1 : copies.getValue()); copy++) {
                    // The page count may be unknown: pages are rendered until one answers NO_SUCH_PAGE.
                    for (int page = 0; ; page++) {
                        if (pageable != null && pageable.getNumberOfPages() != Pageable.UNKNOWN_NUMBER_OF_PAGES
                                && page >= pageable.getNumberOfPages())
                            break;
                        Printable printable = pageable == null ? (Printable) data : pageable.getPrintable(page);
                        PageFormat format = pageable == null ? new PageFormat() : pageable.getPageFormat(page);
                        BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()),
                                (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
                        Graphics2D graphics = image.createGraphics();
                        graphics.setColor(Color.WHITE);
                        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                        graphics.setColor(Color.BLACK);
                        int result = printable.print(graphics, format, page);
                        graphics.dispose();
                        if (result == Printable.NO_SUCH_PAGE)
                            break;
                        ImageIO.write(image, "png", File.createTempFile("print-", "-copy" + copy + "-page"
                                + (page + 1) + ".png", dir));
                    }
                }
            } catch (IOException | PrinterException e) {
                throw new PrintException(e);
            }
        }

        public PrintJobAttributeSet getAttributes() {
            return null;
        }

        /**
         * Listeners are dropped, so no job events are sent, unlike platform print jobs, which
         * notify registered listeners.
         */
        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }
    }
}
