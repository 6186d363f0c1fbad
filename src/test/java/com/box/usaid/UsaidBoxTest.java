package com.box.usaid;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    /** A PDF of blank pages 11 in high: page 1 is 8.5 in wide, each next one an inch narrower. */
    private File pdf(int pages) throws Exception {
        File file = tmp.newFile(pages + "-pages.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(new PDRectangle(612 - 72 * i, 792)));
            doc.save(file);
        }
        return file;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel
                    ? ((JLabel) c).getText() : ((AbstractButton) c).getText()))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String label(UsaidBox box) throws Exception {
        return onEdt(() -> find(box, JLabel.class, null).getText());
    }

    private static void click(UsaidBox box, String button) throws Exception {
        onEdt(() -> {
            find(box, AbstractButton.class, button).doClick();
            return null;
        });
    }

    /** Clicks later, for buttons that open a modal dialog. */
    private static void clickLater(Container in, String button) {
        SwingUtilities.invokeLater(() -> find(in, AbstractButton.class, button).doClick());
    }

    /** Waits for a showing window other than the viewer that holds a component of the given type. */
    private static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T found = onEdt(() -> Arrays.stream(Window.getWindows())
                    .filter(w -> w.isShowing() && !(w instanceof UsaidBox))
                    .map(w -> find(w, type, null)).filter(c -> c != null).findFirst().orElse(null));
            if (found != null) return found;
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Width in pixels of the white page drawn across the middle row of the view. */
    private static int drawnPageWidth(UsaidBox box) throws Exception {
        return onEdt(() -> {
            JPanel view = (JPanel) find(box, JScrollPane.class, null).getViewport().getView();
            view.setSize(1000, 1200);
            BufferedImage image = new BufferedImage(1000, 1200, BufferedImage.TYPE_INT_RGB);
            view.paint(image.getGraphics());
            int white = 0;
            for (int x = 0; x < 1000; x++) if ((image.getRGB(x, 600) & 0xFFFFFF) == 0xFFFFFF) white++;
            return white;
        });
    }

    private static long openHandles(File file) throws Exception {
        try (java.util.stream.Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath().toRealPath());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void exampleOpensTheNamedPdfAndReturnsWhenClosed() throws Exception {
        File file = pdf(3);
        Thread main = new Thread(() -> OpenPdf.main(new String[] {file.getPath()}));
        main.start();
        UsaidBox box = null;
        for (long end = System.currentTimeMillis() + 20000; box == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            box = onEdt(() -> (UsaidBox) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof UsaidBox && w.isShowing()).findFirst().orElse(null));
        }
        assertNotNull("the example shows the dialog", box);
        assertEquals("1 of 3", label(box));
        UsaidBox shown = box;
        onEdt(() -> {
            shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        main.join(10000);
        assertFalse("main returns once the dialog is closed", main.isAlive());
        assertFalse(box.isDisplayable());
    }

    @Test
    public void loadPdfDrawsPageOneAndRejectsAMissingFile() throws Exception {
        File file = pdf(3);
        UsaidBox byFile = onEdt(() -> new UsaidBox("t").loadPdf(file));
        assertEquals("1 of 3", label(byFile));
        assertEquals("page 1 drawn at 100 DPI", 850, drawnPageWidth(byFile), 2);
        assertEquals("1 of 3", label(onEdt(() -> new UsaidBox().loadPdf(file.getPath()))));
        try {
            onEdt(() -> new UsaidBox(null, "t").loadPdf(new File(tmp.getRoot(), "missing.pdf")));
            fail("a missing file must throw");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void nextAndPreviousMoveOnePageAndStopAtTheEnds() throws Exception {
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(pdf(3)));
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
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(pdf(1)));
        onEdt(() -> {
            find(box, JComboBox.class, null).setSelectedItem("SCALE_TO_FIT");
            return null;
        });
        assertEquals("8.5 in at 50 DPI", 425, drawnPageWidth(box), 2);
    }

    @Test
    public void printSendsTheWholeDocumentToThePrinter() throws Exception {
        File out = new File(System.getProperty("user.home"), "PDF");
        long start = System.currentTimeMillis() - 1000;
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(pdf(3)));
        clickLater(box, "Print");
        clickLater(SwingUtilities.getWindowAncestor(awaitDialog(javax.swing.JTabbedPane.class)), "Print");
        for (long end = start + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            File[] printed = out.listFiles(f -> f.lastModified() >= start && f.getName().endsWith(".pdf"));
            for (File f : printed == null ? new File[0] : printed) {
                try (PDDocument doc = PDDocument.load(f)) {
                    assertEquals(3, doc.getNumberOfPages());
                    return;
                } catch (java.io.IOException stillWriting) {
                }
            }
        }
        fail("no printed PDF in " + out);
    }

    @Test
    public void saveAsCopiesTheFileUnderTheChosenNameOrReportsTheError() throws Exception {
        File file = pdf(2);
        File target = new File(tmp.getRoot(), "copy");
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(file).setOutputFileName(target.getPath()));
        clickLater(box, "Save As");
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        assertEquals("copy", chooser.getSelectedFile().getName());
        SwingUtilities.invokeLater(chooser::approveSelection);
        File saved = new File(target.getPath() + ".pdf");
        for (long end = System.currentTimeMillis() + 10000; !saved.exists() && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));

        box.setOutputFileName(new File(tmp.getRoot(), "no/such/dir.pdf").getPath());
        clickLater(box, "Save As");
        JFileChooser again = awaitDialog(JFileChooser.class);
        SwingUtilities.invokeLater(again::approveSelection);
        JOptionPane error = awaitDialog(JOptionPane.class);
        assertTrue(String.valueOf(error.getMessage()).startsWith("Error saving file: "));
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(error).dispose();
            return null;
        });
    }

    @Test
    public void closeDisposesAndTheCloseBoxReleasesTheFile() throws Exception {
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(pdf(1)));
        onEdt(() -> {
            box.pack();
            return null;
        });
        click(box, "Close");
        assertFalse(box.isDisplayable());

        File file = pdf(2);
        UsaidBox other = onEdt(() -> new UsaidBox("t").loadPdf(file));
        assertEquals(1, openHandles(file));
        onEdt(() -> {
            other.dispatchEvent(new WindowEvent(other, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertEquals(0, openHandles(file));
    }

    @Test
    public void sizeSettersResizeAndChain() throws Exception {
        UsaidBox box = onEdt(() -> new UsaidBox("t").loadPdf(pdf(1)));
        assertSame(box, box.setCustomSize(500, 400));
        assertEquals(new Dimension(500, 400), box.getSize());
        assertSame(box, box.setMaximized());
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), box.getSize());
    }
}
