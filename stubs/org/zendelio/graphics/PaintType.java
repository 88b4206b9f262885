/* Stand-in for the chart library's paint type (the library is served by no registry). */
package org.zendelio.graphics;

public interface PaintType {
    int getColor();
}
