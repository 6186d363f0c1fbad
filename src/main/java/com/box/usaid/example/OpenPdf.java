package com.box.usaid.example;

import com.box.usaid.UsaidBox;

/** Example caller: opens the PDF named on the command line; the program ends when the dialog is closed. */
public class OpenPdf {
    public static void main(String[] args) {
        UsaidBox box = new UsaidBox(args[0]).loadPdf(args[0]);
        box.setVisible(true);
        box.dispose();
    }
}
