/* Stand-in for the chart library's text annotation (the library is served by no registry). */
package org.zendelio.chart.annotations;

public class XYTextAnnotation {
    private final String text;
    private final double x;
    private final double y;

    public XYTextAnnotation(String text, double x, double y) {
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public String getText() {
        return text;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
