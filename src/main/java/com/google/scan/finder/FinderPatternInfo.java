package com.google.scan.finder;

/**
 * The three finder patterns of a code: bottom left, top left and top right, in the order
 * ResultPoint.orderBestPatterns leaves them.
 */
public final class FinderPatternInfo
{

    final FinderPattern bottomLeft;
    final FinderPattern topLeft;
    final FinderPattern topRight;

    FinderPatternInfo(FinderPattern patternCenters[])
    {
        bottomLeft = patternCenters[0];
        topLeft = patternCenters[1];
        topRight = patternCenters[2];
    }
}
