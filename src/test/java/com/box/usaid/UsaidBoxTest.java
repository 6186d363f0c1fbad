/*
 * Exercises the PDF viewer dialog end to end. It builds small PDFs with PDFBox, drives the
 * dialog's controls on the Swing event thread, and checks the page label, the painted pixels, the
 * printed and saved files, and the open file descriptors. onEdt runs a task on the event thread
 * and hands back its result or its failure. find walks the component tree depth first, click posts
 * a button press without blocking, and await polls the showing windows. After each test every
 * window is disposed, so a later await cannot match a dialog left over from an earlier test.
 */
package com.box.usaid;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.*;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.box.usaid.example.OpenPdf;

/** Drives the dialog as a user does; needs a display, and for printing the default cups-pdf printer. */
public class UsaidBoxTest {
    /**
     * Gives each test a fresh folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** A PDF of blank pages 11 in high: page 1 is 8.5 in wide, each next one an inch narrower. */
    private File pdf(int pages) throws Exception {
        // newFile throws if the name already exists, so a test must not ask twice for the same
        // page count.
        File file = tmp.newFile(pages + "-pages.pdf");
        try (PDDocument doc = new PDDocument()) {
            // PDF units are 1/72 in: 612 is 8.5 in and 792 is 11 in, and i = 1 gives 540, which is
            // 7.5 in, so at 100 DPI the pages draw 850 and 750 pixels wide.
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(new PDRectangle(612 - 72 * i, 792)));
            // The try block closes the document after saving, so only the viewer holds the file
            // open when handles counts descriptors.
            doc.save(file);
        }
        return file;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // The FutureTask keeps the callable's value or exception; get returns the value or
        // rethrows the failure wrapped in ExecutionException, which the missing-file check relies
        // on.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static UsaidBox open(File file) throws Exception {
        return onEdt(() -> new UsaidBox("t").loadPdf(file));
    }

    /** The first component of the type, and with the text if one is given, below the container. */
    private static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            // A text match casts to AbstractButton, so a text may only be given for button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
            // Searches nested containers, returning the first match in depth-first order.
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static String label(UsaidBox box) throws Exception {
        // Takes the first label in the dialog as the page counter, such as "1 of 3".
        return onEdt(() -> find(box, JLabel.class, null).getText());
    }

    /** Clicks on the event thread without waiting, as the button may open a modal dialog. */
    private static void click(Container in, String button) {
        // A later onEdt call queues behind this click, so it sees the click's effect unless the
        // click opened a modal dialog.
        SwingUtilities.invokeLater(() -> find(in, AbstractButton.class, button).doClick());
    }

    /** Waits for a showing window holding a component of the type, other than the viewer unless asked for. */
    private static <T extends Component> T await(Class<T> type) throws Exception {
        // Polls every 100 ms for up to 20 s; the sleep serves as the loop's step.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T found = onEdt(() -> Arrays.stream(Window.getWindows())
                    .filter(w -> w.isShowing() && (w instanceof UsaidBox) == (type == UsaidBox.class))
                    .map(w -> type.isInstance(w) ? type.cast(w) : find(w, type, null))
                    .filter(c -> c != null).findFirst().orElse(null));
            if (found != null) return found;
        }
        throw new AssertionError("no window with a " + type.getSimpleName());
    }

    /** Width in pixels of the white page drawn across the middle row of the view. */
    private static double drawnPageWidth(UsaidBox box) throws Exception {
        return onEdt(() -> {
            JComponent view = (JComponent) find(box, JScrollPane.class, null).getViewport().getView();
            // A fixed 1000 x 1200 size puts the middle row at y = 600; masking with 0xFFFFFF
            // ignores the top byte, so only pure white pixels are counted.
            view.setSize(1000, 1200);
            BufferedImage image = new BufferedImage(1000, 1200, BufferedImage.TYPE_INT_RGB);
            view.paint(image.getGraphics());
            int white = 0;
            for (int x = 0; x < 1000; x++) if ((image.getRGB(x, 600) & 0xFFFFFF) == 0xFFFFFF) white++;
            return (double) white;
        });
    }

    private static void closeBox(Window window) throws Exception {
        // Sends the same event as the window's close box, so the dialog's own closing handler runs
        // rather than a direct dispose.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void exampleOpensTheNamedPdfAndReturnsWhenClosed() throws Exception {
        File file = pdf(3);
        // Runs main on its own thread because setVisible on the modal dialog blocks until the
        // dialog is closed.
        Thread main = new Thread(() -> OpenPdf.main(new String[] {file.getPath()}));
        main.start();
        UsaidBox box = await(UsaidBox.class);
        assertEquals("1 of 3", label(box));
        closeBox(box);
        // Waits at most 10 s, then asserts the thread has finished.
        main.join(10000);
        assertFalse("main returns once the dialog is closed", main.isAlive());
        assertFalse(box.isDisplayable());
    }

    @Test
    public void loadPdfDrawsPageOneAndRejectsAMissingFile() throws Exception {
        UsaidBox box = open(pdf(3));
        assertEquals("1 of 3", label(box));
        // Allows 2 pixels of tolerance at the page edges.
        assertEquals("page 1 drawn at 100 DPI", 850, drawnPageWidth(box), 2);
        File file = pdf(2);
        assertEquals("1 of 2", label(onEdt(() -> new UsaidBox().loadPdf(file.getPath()))));
        File missing = new File(tmp.getRoot(), "missing.pdf");
        // Covers both the File and the String overloads; the failure comes back through onEdt as
        // an ExecutionException whose cause must be a RuntimeException.
        for (Callable<UsaidBox> load : Arrays.<Callable<UsaidBox>>asList(() -> new UsaidBox(null, "t").loadPdf(missing),
                () -> new UsaidBox().loadPdf(missing.getPath()))) {
            try {
                onEdt(load);
                fail("a missing file must throw");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof RuntimeException);
            }
        }
    }

    @Test
    public void nextAndPreviousMoveOnePageAndStopAtTheEnds() throws Exception {
        UsaidBox box = open(pdf(3));
        AbstractButton next = find(box, AbstractButton.class, "Next");
        AbstractButton prev = find(box, AbstractButton.class, "Previous");
        assertFalse(prev.isEnabled());
        click(box, "Next");
        assertEquals("2 of 3", label(box));
        assertEquals("page 2 drawn", 750, drawnPageWidth(box), 2);
        assertTrue(prev.isEnabled() && next.isEnabled());
        click(box, "Next");
        assertEquals("3 of 3", label(box));
        assertFalse(next.isEnabled());
        click(box, "Previous");
        assertEquals("2 of 3", label(box));
    }

    @Test
    public void scalingDrawsThePageAtItsDpi() throws Exception {
        UsaidBox box = open(pdf(1));
        // Selecting the item synchronously triggers the rescale before painting; 8.5 in at 50 DPI
        // gives 425 pixels.
        SwingUtilities.invokeAndWait(() -> find(box, JComboBox.class, null).setSelectedItem("SCALE_TO_FIT"));
        assertEquals("8.5 in at 50 DPI", 425, drawnPageWidth(box), 2);
    }

    @Test
    public void printSendsTheWholeDocumentToThePrinter() throws Exception {
        File out = new File(System.getProperty("user.home"), "PDF");
        // Subtracts a second to allow for coarse file modification times.
        long start = System.currentTimeMillis() - 1000;
        click(open(pdf(3)), "Print");
        // The print dialog is recognised by its tabbed pane; clicking its Print button starts the
        // job.
        click(SwingUtilities.getWindowAncestor(await(JTabbedPane.class)), "Print");
        for (long end = start + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            // listFiles returns null while the folder does not exist, which the next line treats
            // as empty.
            File[] printed = out.listFiles(f -> f.lastModified() >= start && f.getName().endsWith(".pdf"));
            for (File f : printed == null ? new File[0] : printed) {
                // A file still being written fails to load with an IOException and is retried on
                // the next poll.
                try (PDDocument doc = PDDocument.load(f)) {
                    assertEquals(3, doc.getNumberOfPages());
                    return;
                } catch (IOException stillBeingWritten) {
                }
            }
        }
        fail("no printed PDF in " + out);
    }

    @Test
    public void saveAsCopiesTheFileUnderTheChosenNameOrReportsTheError() throws Exception {
        File file = pdf(2);
        File target = new File(tmp.getRoot(), "copy");
        UsaidBox box = open(file).setOutputFileName(target.getPath());
        click(box, "Save As");
        JFileChooser chooser = await(JFileChooser.class);
        assertEquals("copy", chooser.getSelectedFile().getName());
        SwingUtilities.invokeAndWait(chooser::approveSelection);
        // The empty task waits for everything queued before it, including the copy that runs after
        // the chooser returns; the copy gains a ".pdf" suffix.
        SwingUtilities.invokeAndWait(() -> { }); // the copy runs once the chooser's loop has ended
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(target + ".pdf").toPath()));

        // A parent folder that does not exist makes the copy fail, so the error dialog appears.
        box.setOutputFileName(new File(tmp.getRoot(), "no/such/dir.pdf").getPath());
        click(box, "Save As");
        // invokeLater is used because the modal error dialog would block invokeAndWait.
        SwingUtilities.invokeLater(await(JFileChooser.class)::approveSelection);
        JOptionPane error = await(JOptionPane.class);
        assertTrue(String.valueOf(error.getMessage()).startsWith("Error saving file: "));
        closeBox(SwingUtilities.getWindowAncestor(error));
    }

    @Test
    public void closeAndTheCloseBoxReleaseTheFile() throws Exception {
        File file = pdf(1);
        UsaidBox box = open(file);
        // The viewer keeps exactly one descriptor open on the file while the page is shown.
        assertEquals(1, handles(file));
        // Packing makes the unshown dialog displayable, so the later isDisplayable check proves
        // Close disposed it.
        SwingUtilities.invokeAndWait(box::pack);
        SwingUtilities.invokeAndWait(() -> find(box, AbstractButton.class, "Close").doClick());
        assertFalse(box.isDisplayable());
        assertEquals("Close closes the document", 0, handles(file));

        File other = pdf(2);
        closeBox(open(other));
        assertEquals("the close box closes the document", 0, handles(other));
    }

    /** How many of this process's file descriptors are open on the file. */
    private static int handles(File file) throws IOException {
        int open = 0;
        // Each entry in /proc/self/fd links to the file it has open; canonicalising resolves the
        // link, so this works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) if (fd.getCanonicalFile().equals(file.getCanonicalFile())) open++;
        return open;
    }

    @Test
    public void sizeSettersResizeAndChain() throws Exception {
        UsaidBox box = open(pdf(1));
        // assertSame checks that the setter returns the dialog itself, so calls can be chained.
        assertSame(box, box.setCustomSize(500, 400));
        assertEquals(new Dimension(500, 400), box.getSize());
        assertSame(box, box.setMaximized());
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), box.getSize());
    }
}
