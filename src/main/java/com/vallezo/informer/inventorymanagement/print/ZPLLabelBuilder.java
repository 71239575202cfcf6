/*
 * Builds a ZPL label as a string: the constructor opens it with ^XA, and each add call appends
 * field commands in call order. create closes the label with ^XZ once. toString returns null until
 * create has been called, and the full text after that.
 */
package com.vallezo.informer.inventorymanagement.print;

class ZPLLabelBuilder {

    // Members
    private StringBuilder mCommand;
    /**
     * Set by create; it guards against a second ^XZ and makes toString return text.
     */
    private boolean created;

    ZPLLabelBuilder() {
        reset();
    }

    // MARK: Helpers
    public void create() {
        if(!created) {
            mCommand.append("^XZ");
            created = true;
        }
    }

    @Override
    public String toString() {
        if(created) return mCommand.toString();
        return null;
    }

    private void reset() {
        mCommand = new StringBuilder();
        mCommand.append("^XA");
        created = false;
    }

     // MARK: Text and barcodes

    void addText(int x, int y, int maxLineWidth, String font, int height, int width, String text) {
        // For example, addText(10, 20, 400, "0", 30, 25, "Hi") gives
        // "^FO10,20^A0,N,30,25^FB400^FDHi^FS". The field block width wraps the text.
        mCommand.append(String.format("^FO%d,%d^A%s,N,%d,%d^FB%d^FD%s^FS", x, y, font, height, width, maxLineWidth, text));
    }

    void addText(int x, int y, int width, String alignment,
                 String font,
                 int height, int weight,
                 String text) {
        // The alignment goes in as the fourth ^FB parameter, with the block fixed to one line and
        // zero line spacing.
        mCommand.append(String.format("^FO%d,%d^A%s,N,%d,%d^FB%d,1,0,%s,0^FD%s^FS",
                x, y, font, height, weight, width, alignment, text));
    }

    void addText(int x, int y, int width, int numLines, int linePadding,
                 String font, int height, int weight, String text) {
        mCommand.append(String.format("^FO%d,%d^A%s,N,%d,%d^FB%d,%d,%d^FD%s^FS",
                x, y, font, height, weight, width, numLines, linePadding, text));
    }

    void addCode39Barcode(int x, int y, int moduleWidth, int height, String text) {
        // ^BY sets the narrow-bar module width. ^B3 draws Code 39 in normal orientation, with no
        // check digit, the given height and no readable text line.
        mCommand.append(String.format("^FO%d,%d^BY%d^B3N,N,%d,N^FD%s^FS",
                x, y, moduleWidth, height, text));
    }

    // MARK: Geometry

    // Horizontal
    void addHorizontalLine(int x, int y, int width, int weight) {
        // A box with zero height and line thickness weight draws a line; (10, 20, 300, 2) gives
        // "^FO10,20^GB300,0,2^FS".
        mCommand.append(String.format("^FO%d,%d^GB%d,0,%d^FS", x, y, width, weight));
    }

    // Vertical
    void addVerticalLine(int x, int y, int height, int weight) {
        // The same box with zero width, so it draws a vertical line of the given height.
        mCommand.append(String.format("^FO%d,%d^GB0,%d,%d^FS", x, y, height, weight));
    }

}
