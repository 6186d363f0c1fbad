/*
 * Shows a PDF in a modal Swing dialog one page at a time, and lets the user pick a scaling mode,
 * print the document, save a copy of the file and close. Each constructor sizes and centers the
 * dialog and builds the top control bar with the scaling combo box, Print and Save As. loadPdf
 * opens the file with PDFBox, creates a renderer and then calls initComponents, which adds the
 * page navigation, the drawing panel and every listener. Because setVisible(true) blocks on a
 * modal dialog, loadPdf has to run before the dialog is shown. The setters return the dialog so
 * calls can be chained.
 */
package com.box.usaid;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.apache.pdfbox.rendering.PDFRenderer;

public class UsaidBox extends JDialog {
    private PDDocument document;
    private PDFRenderer pdfRenderer;
    private String outputFileName;
    private JButton nextButton, prevButton;
    private JPanel controlPanel;
    private JButton printButton, downloadButton;
    private JLabel pageLabel;
    private JButton closeButton;
    private JComboBox<String> scalingComboBox;
    /**
     * Default dialog size of 820 by 660 pixels, used by all three constructors; setMaximized and
     * setCustomSize can replace it.
     */
    private final int width = 820;
    private final int height = 660;
    /**
     * Written by the page panel's paintComponent on every repaint and read by the Print listener,
     * so printing uses the mode from the most recent paint.
     */
    private Scaling scaling = Scaling.ACTUAL_SIZE;
    private File pdfFile;

    public UsaidBox(JFrame parentFrame, String title) {
        super(parentFrame, title, true);
        this.setSize(width, height);
        this.setLayout(new BorderLayout());
        this.setLocationRelativeTo(null); //set in center
        initPanel();
    }

    public UsaidBox(String title) {
        super((Frame) null, title, true);
        this.setSize(width, height);
        this.setLayout(new BorderLayout());
        this.setLocationRelativeTo(null); //set in center of screen
        initPanel();
    }

    public UsaidBox() {
        super((Frame) null, null, true);
        this.setSize(width, height);
        this.setLayout(new BorderLayout());
        this.setLocationRelativeTo(null); //set in center of screen
        initPanel();
    }

    /**
     * Close and the page label are created here but only added to the bar in initComponents, after
     * the scaling combo box and the navigation buttons. requireNonNull makes construction fail if
     * an icon resource is missing from the classpath.
     */
    private void initPanel() {
        this.setLayout(new BorderLayout());
        controlPanel = new JPanel();
        printButton = new JButton("Print");
        printButton.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/ic_print.png"))));
        downloadButton = new JButton("Save As");
        downloadButton.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/pdf-icon-20.png"))));
        closeButton = new JButton("Close");
        closeButton.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/close-20.png"))));
        // These strings must match the ones compared in paintComponent, or the selection falls
        // through and renders at the default factor of 1.
        String[] scalingOptions = {"ACTUAL_SIZE", "SHRINK_TO_FIT", "STRETCH_TO_FIT", "SCALE_TO_FIT"};
        scalingComboBox = new JComboBox<>(scalingOptions);
        controlPanel.add(scalingComboBox);
        controlPanel.add(printButton);
        controlPanel.add(downloadButton);
        pageLabel = new JLabel("1 of 1"); // Default text
        this.add(controlPanel, BorderLayout.NORTH);
    }

    /**
     * Expects document, pdfRenderer and pdfFile to be set already, as loadPdf does just before
     * calling it.
     */
    void initComponents() {
        // single-element array so the listeners can update the page index
        int[] currentPage = {0};
        // The page count is read once, so all listeners share it. For a three-page file the label
        // starts at "1 of 3".
        int totalPageCount = document.getNumberOfPages();
        pageLabel.setText((currentPage[0] + 1) + " of " + totalPageCount);
        nextButton = new JButton("Next");
        prevButton = new JButton("Previous");
        controlPanel.add(prevButton);
        controlPanel.add(pageLabel);
        controlPanel.add(nextButton);
        JPanel panel = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                try {
                    String selectedScaling = (String) scalingComboBox.getSelectedItem();
                    // The factor scales a base of 100 DPI. For example, STRETCH_TO_FIT renders at
                    // 150 DPI, so an 8.5 inch wide page comes out 1275 pixels wide.
                    float scalingFactor = 1;
                    if ("ACTUAL_SIZE".equals(selectedScaling)) {
                        scalingFactor = 1F;
                        scaling = Scaling.ACTUAL_SIZE;
                    } else if ("SHRINK_TO_FIT".equals(selectedScaling)) {
                        scalingFactor = 0.75F;
                        scaling = Scaling.SHRINK_TO_FIT;
                    } else if ("STRETCH_TO_FIT".equals(selectedScaling)) {
                        scalingFactor = 1.5F;
                        scaling = Scaling.STRETCH_TO_FIT;
                    } else if ("SCALE_TO_FIT".equals(selectedScaling)) {
                        scalingFactor = 0.5F;
                        scaling = Scaling.SCALE_TO_FIT;
                    }
                    // The page is rendered again on every paint, including after resizes and
                    // scrolls.
                    BufferedImage image = pdfRenderer.renderImageWithDPI(currentPage[0], 100 * scalingFactor);
                    // Centers the image. When the image is larger than the panel, x or y goes
                    // negative and the image overhangs both edges equally.
                    int x = (getWidth() - image.getWidth()) / 2;
                    int y = (getHeight() - image.getHeight()) / 2;
                    g.drawImage(image, x, y, this);
                } catch (IOException ex) {
                    // A failed render paints the error text in place of the page.
                    g.drawString("Error rendering page: " + ex.getMessage(), 10, 20);
                }
            }
        };

        this.add(new JScrollPane(panel), BorderLayout.CENTER);
        // A repaint is enough, because paintComponent reads the combo box and updates scaling
        // itself.
        scalingComboBox.addActionListener(e -> panel.repaint());
        prevButton.addActionListener(e -> {
            if (currentPage[0] > 0) {
                currentPage[0]--;
                panel.repaint();
                pageLabel.setText((currentPage[0] + 1) + " of " + totalPageCount);
            }
            // Both buttons are re-enabled from the index after every click. For example, with
            // three pages, clicking Next from index 1 moves to index 2, sets the label to "3 of 3"
            // and disables Next.
            nextButton.setEnabled(currentPage[0] < totalPageCount - 1);
            prevButton.setEnabled(currentPage[0] > 0);
        });
        nextButton.addActionListener(e -> {
            if (currentPage[0] < totalPageCount - 1) {
                currentPage[0]++;
                panel.repaint();
                pageLabel.setText((currentPage[0] + 1) + " of " + totalPageCount);
            }
            nextButton.setEnabled(currentPage[0] < totalPageCount - 1);
            prevButton.setEnabled(currentPage[0] > 0);
        });
        prevButton.setEnabled(currentPage[0] > 0);
        nextButton.setEnabled(currentPage[0] < totalPageCount - 1);
        // Prints the whole document through the system print dialog. Cancelling skips printing,
        // and any failure is silently dropped.
        printButton.addActionListener(e -> {
            try {
                PDFPrintable printable = new PDFPrintable(document, scaling);
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintable(printable);
                if (job.printDialog()) {
                    job.print();
                }

            } catch (Exception ignored) {
            }
        });
        // A name set through setOutputFileName before loading is kept. Otherwise the default
        // embeds the full path of the loaded file.
        if (outputFileName == null || outputFileName.isEmpty()) {
            outputFileName = "UsaidBox-" + pdfFile.getAbsolutePath() + ".pdf";
        }
        downloadButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save PDF As");
            FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("PDF Files", "pdf");
            fileChooser.addChoosableFileFilter(pdfFilter);
            fileChooser.setFileFilter(pdfFilter);
            fileChooser.setSelectedFile(new File(outputFileName));
            int userSelection = fileChooser.showSaveDialog(UsaidBox.this);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File fileToSave = fileChooser.getSelectedFile();
                // The check is case-sensitive, so "report" becomes "report.pdf" and "report.PDF"
                // becomes "report.PDF.pdf".
                if (!fileToSave.getAbsolutePath().endsWith(".pdf")) {
                    fileToSave = new File(fileToSave.getAbsolutePath() + ".pdf");
                }
                try {
                    // Copies the original file's bytes from disk rather than the document held in
                    // memory, and replaces any existing target file.
                    Files.copy(pdfFile.toPath(), fileToSave.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    // Inside the lambda, this is the dialog, so the error message is centered on
                    // it.
                    JOptionPane.showMessageDialog(this, "Error saving file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        controlPanel.add(closeButton);
        closeButton.addActionListener(e -> {
            try {
                // dispose fires no windowClosing, so the document is released here as well.
                document.close();
            } catch (IOException ignored) {
            }
            dispose();
        });
        this.setLocationRelativeTo(null);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                try {
                    document.close();
                } catch (IOException ignored) {
                }
            }
        });
    }

    public UsaidBox setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        return this;
    }

    /**
     * Sets the size to the full screen dimensions without moving the window, so its top-left
     * corner stays where centering put it.
     */
    public UsaidBox setMaximized() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(screenSize);
        return this;
    }

    public UsaidBox setCustomSize(int width, int height) {
        this.setSize(width, height);
        return this;
    }

    /**
     * An IOException from loading is rethrown unchecked, so a file that cannot be read fails the
     * builder chain. A second call would add a second set of controls.
     */
    public UsaidBox loadPdf(File pdfFile) {
        this.pdfFile = pdfFile;
        try {
            document = PDDocument.load(pdfFile);
            pdfRenderer = new PDFRenderer(document);
            initComponents();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Behaves like the File overload, except the rethrown exception's message starts with "Error:
     * ".
     */
    public UsaidBox loadPdf(String pdfPath) {
        this.pdfFile = new File(pdfPath);
        try {
            document = PDDocument.load(pdfFile);
            pdfRenderer = new PDFRenderer(document);
            initComponents();
        } catch (IOException e) {
            throw new RuntimeException("Error: " + e.getMessage(), e);
        }
        return this;
    }
}
