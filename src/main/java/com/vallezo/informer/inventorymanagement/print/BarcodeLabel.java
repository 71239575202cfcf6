/*
 * Lays out a single ZPL label with a Code 39 barcode and two centred text lines under it. The
 * constructor builds everything through ZPLLabelBuilder, and toString hands back the builder's
 * text. Nothing can be changed after construction.
 */
package com.vallezo.informer.inventorymanagement.print;

class BarcodeLabel {

    private static final int INCHES_X = 4;
    private static final int INCHES_Y = 2;
    private static final int DPI = 200;

    private static final String FONT_NAME = "0";

    private static final String TEXT_JUSTIFICATION = "C";
    private static final int TEXT_MARGIN_TOP = 65;
    private static final int TEXT_MARGIN_LEFT = 20;
    private static final int TEXT_WIDTH = 800;

    private static final int LARGE_FONT = 60;
    private static final int SMALL_FONT = 30;

    private static final int BARCODE_HEIGHT = 150;
    private static final int BARCODE_MODULE_WIDTH = 3;
    private static final int BARCODE_MARGIN_TOP = 250;
    private static final int BARCODE_MARGIN_LEFT = 100;


    private ZPLLabelBuilder mLabelBuilder;

    BarcodeLabel(String primaryData, String description, String secondaryData) {
        mLabelBuilder = new ZPLLabelBuilder();

        // The barcode sits at x 100, y 250, has a module width of 3 and is 150 high, so its bottom
        // edge is at y 400.
        mLabelBuilder.addCode39Barcode(BARCODE_MARGIN_LEFT, BARCODE_MARGIN_TOP, BARCODE_MODULE_WIDTH, BARCODE_HEIGHT, primaryData);
        // The description line starts 65 below the barcode's bottom edge: 150 + 250 + 65 = 465. It
        // is set in the large font, 60 high and 60 wide.
        mLabelBuilder.addText(TEXT_MARGIN_LEFT, BARCODE_HEIGHT + BARCODE_MARGIN_TOP + TEXT_MARGIN_TOP, TEXT_WIDTH, TEXT_JUSTIFICATION, FONT_NAME, LARGE_FONT, LARGE_FONT, description);
        // The secondary line sits one more margin lower, at 150 + 250 + 130 = 530, and uses the
        // small font, 30 by 30.
        mLabelBuilder.addText(TEXT_MARGIN_LEFT, BARCODE_HEIGHT + BARCODE_MARGIN_TOP + 2 * TEXT_MARGIN_TOP, TEXT_WIDTH, TEXT_JUSTIFICATION, FONT_NAME, SMALL_FONT, SMALL_FONT, secondaryData);
        // This call comes only after all three elements have been added.
        mLabelBuilder.create();
    }

    @Override
    public String toString() {
        return mLabelBuilder.toString();
    }

}
