/* Stand-in for the chart library's solid colour paint (the library is served by no registry). */
package org.zendelio.graphics;

public class SolidColor implements PaintType {
    private final int color;

    public SolidColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }
}
