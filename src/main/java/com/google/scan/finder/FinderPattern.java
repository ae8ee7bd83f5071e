package com.google.scan.finder;

import com.google.zxing.ResultPoint;

/**
 * A finder pattern candidate: its center, the estimated module size and how many rows found it.
 */
final class FinderPattern extends ResultPoint
{

    private final float estimatedModuleSize;
    private final int count;

    FinderPattern(float posX, float posY, float estimatedModuleSize)
    {
        this(posX, posY, estimatedModuleSize, 1);
    }

    private FinderPattern(float posX, float posY, float estimatedModuleSize, int count)
    {
        super(posX, posY);
        this.estimatedModuleSize = estimatedModuleSize;
        this.count = count;
    }

    float getEstimatedModuleSize()
    {
        return estimatedModuleSize;
    }

    int getCount()
    {
        return count;
    }

    /**
     * True when (j, i) lies within one module of this center and the module sizes differ by at
     * most 1 or by at most this pattern's module size.
     */
    boolean aboutEquals(float moduleSize, float i, float j)
    {
        if(Math.abs(i - getY()) <= moduleSize && Math.abs(j - getX()) <= moduleSize)
        {
            float moduleSizeDiff = Math.abs(moduleSize - estimatedModuleSize);
            return moduleSizeDiff <= 1.0F || moduleSizeDiff <= estimatedModuleSize;
        }
        return false;
    }

    /** The count-weighted average of this pattern and the new hit at (j, i). */
    FinderPattern combineEstimate(float i, float j, float newModuleSize)
    {
        int combinedCount = count + 1;
        float combinedX = ((float)count * getX() + j) / (float)combinedCount;
        float combinedY = ((float)count * getY() + i) / (float)combinedCount;
        float combinedModuleSize = ((float)count * estimatedModuleSize + newModuleSize) / (float)combinedCount;
        return new FinderPattern(combinedX, combinedY, combinedModuleSize, combinedCount);
    }
}
