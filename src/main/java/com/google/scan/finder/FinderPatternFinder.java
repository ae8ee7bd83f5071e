/*
 * Finds the centers of square patterns whose set and unset pixel runs follow a 1:1:3:1:1 ratio in
 * a BitMatrix, and returns the best three as a FinderPatternInfo. find scans sampled rows with a
 * five-run state machine and hands each row hit to handlePossibleCenter. That method re-measures
 * the hit down its center column with crossCheckVertical and then along its center row with
 * crossCheckHorizontal. Hits that pass both checks are merged into, or added to, the shared
 * possibleCenters list, whose per-candidate counts drive row skipping and early stopping.
 * selectBestPatterns then trims the list to three by module size and count.
 */
package com.google.scan.finder;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FinderPatternFinder
{

    /**
     * Image being searched; get takes column then row, and true marks a set pixel, which the
     * patterns use for their runs 0, 2 and 4.
     */
    private final BitMatrix image;
    /**
     * Candidate centers in the order they were found, until selectBestPatterns sorts and trims the
     * list; a center found again replaces its entry with a combined estimate instead of adding a
     * duplicate.
     */
    private final List possibleCenters;
    /**
     * Set once skipDistance has found two centers that were each seen at least twice; from then on
     * every confirmed hit makes find ask centersAreConfirmed whether it can stop.
     */
    private boolean hasSkipped;
    /**
     * Scratch run counts for both cross checks, zeroed by getCrossCheckStates before each use, so
     * one check's counts are lost when the next one starts.
     */
    private final int crossCheckStates[];
    /**
     * May be null; it is told only about newly added candidates, not merged ones.
     */
    private final ResultPointCallback resultCallback;

    public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback)
    {
        this.image = image;
        possibleCenters = new ArrayList();
        crossCheckStates = new int[5];
        resultCallback = resultPointCallback;
    }

    /**
     * Re-measures the five runs in column centerJ, starting at row startI, which must lie in the
     * center run. It counts set pixels upward for the center, then unset pixels for run 1 and set
     * pixels for run 0, then goes back below startI for the center, run 3 and run 4. It returns
     * NaN if the center or the inner runs reach an image edge, if runs 0 and 1 exceed maxCount or
     * runs 3 and 4 reach it, if the total strays 40% or more from originalStateCountTotal, or if
     * the ratio test fails. Otherwise it returns the center row.
     */
    private float crossCheckVertical(int startI, int centerJ, int maxCount, int originalStateCountTotal)
    {
        BitMatrix image = this.image;
        int maxI = image.getHeight();
        int stateCount[] = getCrossCheckStates();
        int i = startI;
        do
        {
            if(i < 0 || !image.get(centerJ, i))
                break;
            stateCount[2]++;
            i--;
        } while(true);
        if(i < 0)
            return Float.NaN;
        do
        {
            if(i < 0 || image.get(centerJ, i) || stateCount[1] > maxCount)
                break;
            stateCount[1]++;
            i--;
        } while(true);
        if(i < 0 || stateCount[1] > maxCount)
            return Float.NaN;
        do
        {
            if(i < 0 || !image.get(centerJ, i) || stateCount[0] > maxCount)
                break;
            stateCount[0]++;
            i--;
        } while(true);
        // Run 0 may run off the top edge without rejection; only its length is checked.
        if(stateCount[0] > maxCount)
            return Float.NaN;
        int k;
        for(k = startI + 1; k < maxI; k++)
        {
            if(!image.get(centerJ, k))
                break;
            stateCount[2]++;
        }

        if(k == maxI)
            return Float.NaN;
        for(; k < maxI && !image.get(centerJ, k); k++)
        {
            if(stateCount[3] >= maxCount)
                break;
            stateCount[3]++;
        }

        if(k != maxI && stateCount[3] < maxCount)
        {
            for(; k < maxI && image.get(centerJ, k); k++)
            {
                if(stateCount[4] >= maxCount)
                    break;
                stateCount[4]++;
            }

            if(stateCount[4] < maxCount)
            {
                int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
                // With originalStateCountTotal 70, |difference| * 5 must stay below 140, so new
                // totals from 43 to 97 pass.
                if(Math.abs(stateCountTotal - originalStateCountTotal) * 5 >= originalStateCountTotal * 2)
                {
                    return Float.NaN;
                } else
                {
                    // The center row is measured back from k, the row just past run 4.
                    return !foundPatternCross(stateCount) ? Float.NaN : centerFromEnd(stateCount, k);
                }
            }
            return Float.NaN;
        }
        return Float.NaN;
    }

    /**
     * delta is the index just past run 4, so taking away runs 4 and 3 and half of run 2 lands in
     * the middle of the center run. For runs 1,1,3,1,1 ending at 20 this gives 20 - 1 - 1 - 1.5 =
     * 16.5, the middle of pixel 16 within the center run 15..17.
     */
    private static float centerFromEnd(int[] stateCount, int delta)
    {
        return (float)delta - (float)stateCount[4] - (float)stateCount[3] - (float)stateCount[2] / 2.0F;
    }

    /**
     * Every run must be nonzero, and the total must be at least 7 so that each of the seven
     * modules has at least one pixel.
     */
    protected static boolean foundPatternCross(int[] stateCount)
    {
        int totalModuleSize = 0;
        int i = 0;
        do
        {
            if(i >= 5)
                break;
            if(stateCount[i] == 0)
                return false;
            totalModuleSize += stateCount[i];
            i++;
        } while(true);
        if(totalModuleSize < 7)
        {
            return false;
        } else
        {
            // The runs must be close to a 1:1:3:1:1 ratio (fixed point, 8 fractional bits)
            int d = (totalModuleSize << 8) / 7;
            int maxVariance = d / 2;
            return Math.abs(d - (stateCount[0] << 8)) < maxVariance && Math.abs(d - (stateCount[1] << 8)) < maxVariance && Math.abs(d * 3 - (stateCount[2] << 8)) < 3 * maxVariance && Math.abs(d - (stateCount[3] << 8)) < maxVariance && Math.abs(d - (stateCount[4] << 8)) < maxVariance;
        }
    }

    /**
     * Returns the one shared array rather than a new one, so a caller must finish with its counts
     * before the next cross check begins.
     */
    private int[] getCrossCheckStates()
    {
        crossCheckStates[0] = 0;
        crossCheckStates[1] = 0;
        crossCheckStates[2] = 0;
        crossCheckStates[3] = 0;
        crossCheckStates[4] = 0;
        return crossCheckStates;
    }

    /**
     * Does the same measurement as crossCheckVertical along row centerI from column startJ and
     * returns the center column. Its total check is tighter, under 20%: with an original total of
     * 70, only 57 to 83 pass.
     */
    private float crossCheckHorizontal(int startJ, int centerI, int maxCount, int originalStateCountTotal)
    {
        BitMatrix image = this.image;
        int maxJ = image.getWidth();
        int stateCount[] = getCrossCheckStates();
        int j;
        int totalDifference;
        for(j = startJ; j >= 0 && image.get(j, centerI); j--)
        {
            stateCount[2]++;
        }

        if(j < 0)
            return Float.NaN;
        for(; j >= 0 && !image.get(j, centerI); j--)
        {
            if(stateCount[1] > maxCount)
                break;
            stateCount[1]++;
        }

        if(j < 0 || stateCount[1] > maxCount)
            return Float.NaN;
        for(; j >= 0 && image.get(j, centerI); j--)
        {
            if(stateCount[0] > maxCount)
                break;
            stateCount[0]++;
        }

        if(stateCount[0] > maxCount)
            return Float.NaN;
        int k;
        for(k = startJ + 1; k < maxJ && image.get(k, centerI); k++)
        {
            stateCount[2]++;
        }

        if(k == maxJ)
            return Float.NaN;
        for(; k < maxJ && !image.get(k, centerI); k++)
        {
            if(stateCount[3] >= maxCount)
                break;
            stateCount[3]++;
        }

        if(k == maxJ || stateCount[3] >= maxCount)
            return Float.NaN;
        for(; k < maxJ && image.get(k, centerI); k++)
        {
            if(stateCount[4] >= maxCount)
                break;
            stateCount[4]++;
        }

        if(stateCount[4] < maxCount)
        {
            totalDifference = (stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4]) - originalStateCountTotal;
            if(Math.abs(totalDifference) * 5 >= originalStateCountTotal)
            {
                return Float.NaN;
            } else
            {
                return !foundPatternCross(stateCount) ? Float.NaN : centerFromEnd(stateCount, k);
            }
        }
        return Float.NaN;
    }

    /**
     * Estimates how many rows find can jump once two candidates have each been seen at least
     * twice. The estimate is half of the horizontal gap minus the vertical gap between the first
     * two such candidates, truncated: centers at (100,100) and (300,120) give (200 - 20) / 2 = 90.
     * Reaching such a pair sets hasSkipped even when the result is too small for find to use. With
     * fewer than two such candidates the result is 0 and hasSkipped is left as it was.
     */
    private int skipDistance()
    {
        FinderPattern firstConfirmedCenter = null;
        int distance;
        if(possibleCenters.size() <= 1)
        {
            distance = 0;
        } else
        {
            firstConfirmedCenter = null;
            Iterator iterator = possibleCenters.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                FinderPattern center = (FinderPattern)iterator.next();
                if(center.getCount() >= 2)
                    if(firstConfirmedCenter == null)
                        firstConfirmedCenter = center;
                    else
                    {
                        hasSkipped = true;
                        return (int)(Math.abs(firstConfirmedCenter.getX() - center.getX()) - Math.abs(firstConfirmedCenter.getY() - center.getY())) / 2;
                    }
            } while(true);
            distance = 0;
        }
        return distance;
    }

    /**
     * Needs at least three candidates seen twice or more. Their summed module sizes are divided by
     * the count of all candidates to get the average. The summed deviation of every candidate from
     * that average must then be at most 5% of the confirmed total: three confirmed sizes of 4 and
     * no other candidates give an average of 4, a deviation of 0 and true.
     */
    private boolean centersAreConfirmed()
    {
        float totalModuleSize = 0.0F;
        int confirmedCount = 0;
        int count = possibleCenters.size();
        Iterator iterator = possibleCenters.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            FinderPattern center = (FinderPattern)iterator.next();
            if(center.getCount() >= 2)
            {
                confirmedCount++;
                totalModuleSize += center.getEstimatedModuleSize();
            }
        } while(true);
        if(confirmedCount < 3)
        {
            return false;
        } else
        {
            float average = totalModuleSize / (float)count;
            float totalDeviation = 0.0F;
            iterator = possibleCenters.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                FinderPattern center = (FinderPattern)iterator.next();
                totalDeviation += Math.abs(center.getEstimatedModuleSize() - average);
            } while(true);
            return totalDeviation <= 0.05F * totalModuleSize;
        }
    }

    /**
     * Fewer than three candidates throws NotFoundException. With more than three, it first
     * removes, furthest from the mean first, those whose module size lies more than max(20% of the
     * mean, standard deviation) away, and it never goes below three. Any surplus left is sorted by
     * how often each center was seen, then by closeness to a newly computed mean, and all but the
     * first three are cleared from the shared list.
     */
    private FinderPattern[] selectBestPatterns()
        throws NotFoundException
    {
        float stdDev;
        int startSize;
        startSize = possibleCenters.size();
        if(startSize < 3)
            throw NotFoundException.getNotFoundInstance();
        if(startSize > 3)
        {
            float totalModuleSize = 0.0F;
            float square = 0.0F;
            FinderPattern center;
            for(Iterator iterator = possibleCenters.iterator(); iterator.hasNext(); square += center.getEstimatedModuleSize() * center.getEstimatedModuleSize())
            {
                center = (FinderPattern)iterator.next();
                totalModuleSize += center.getEstimatedModuleSize();
            }

            float average = totalModuleSize / (float)startSize;
            stdDev = (float)Math.sqrt(square / (float)startSize - average * average);
            Collections.sort(possibleCenters, new FurthestFromAverageComparator(average));
            // Sizes 4,4,4,8 give a mean of 5, a variance of 112/4 - 25 = 3, a deviation of about
            // 1.73 and a limit of max(1.0, 1.73); the 8 lies 3 away and is removed, while the 4s
            // stay.
            float limit = Math.max(0.2F * average, stdDev);
            int ii = 0;
            do
            {
                if(ii >= possibleCenters.size() || possibleCenters.size() <= 3)
                    break;
                center = (FinderPattern)possibleCenters.get(ii);
                if(Math.abs(center.getEstimatedModuleSize() - average) > limit)
                {
                    possibleCenters.remove(ii);
                    // Stepping back keeps the element that shifted into index ii from being
                    // skipped.
                    ii--;
                }
                ii++;
            } while(true);
        }
        if(possibleCenters.size() > 3)
        {
            float totalModuleSize = 0.0F;
            FinderPattern center;
            for(Iterator iterator = possibleCenters.iterator(); iterator.hasNext(); totalModuleSize += center.getEstimatedModuleSize())
                center = (FinderPattern)iterator.next();

            float average = totalModuleSize / (float)possibleCenters.size();
            Collections.sort(possibleCenters, new CenterComparator(average));
            possibleCenters.subList(3, possibleCenters.size()).clear();
        }
        return (new FinderPattern[] {
            (FinderPattern)possibleCenters.get(0), (FinderPattern)possibleCenters.get(1), (FinderPattern)possibleCenters.get(2)
        });
    }

    /**
     * Only the TRY_HARDER key of hints is read. Rows are sampled every iSkip rows, where iSkip is
     * 3 * height / 228 with a floor of 3, or exactly 3 when trying harder; a height of 1000 gives
     * 13. After a confirmed center the step drops to 2, so the rows near it are scanned densely.
     * Scanning stops at the bottom of the image or once centersAreConfirmed returns true, and
     * selectBestPatterns can then throw NotFoundException.
     */
    final FinderPatternInfo find(Map hints)
        throws NotFoundException
    {
        boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
        int maxI = image.getHeight();
        int maxJ = image.getWidth();
        int iSkip = (3 * maxI) / 228;
        if(iSkip < 3 || tryHarder)
            iSkip = 3;
        boolean done = false;
        int stateCount[] = new int[5];
        int i = iSkip - 1;
        do
        {
            if(i >= maxI || done)
                break;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            stateCount[3] = 0;
            stateCount[4] = 0;
            // currentState is the index of the run being counted: even states count set pixels and
            // odd states count unset ones. Unset pixels at the start of a row land in run 1 while
            // run 0 is still 0, and the ratio test rejects that.
            int currentState = 0;
            int j = 0;
            do
            {
                if(j >= maxJ)
                    break;
                if(image.get(j, i))
                {
                    // A set pixel after an unset run starts the next set run.
                    if((currentState & 1) == 1)
                        currentState++;
                    stateCount[currentState]++;
                } else
                if((currentState & 1) == 0)
                {
                    // An unset pixel in state 4 closes five runs; j is the index just past run 4.
                    if(currentState == 4)
                    {
                        if(foundPatternCross(stateCount))
                        {
                            boolean confirmed = handlePossibleCenter(stateCount, i, j);
                            if(confirmed)
                            {
                                iSkip = 2;
                                // Until two repeatedly seen centers are known, the scan tries to
                                // jump ahead by the skipDistance estimate; after that, each hit
                                // checks whether the candidates are consistent enough to stop.
                                if(hasSkipped)
                                {
                                    done = centersAreConfirmed();
                                } else
                                {
                                    int rowSkip = skipDistance();
                                    if(rowSkip > stateCount[2])
                                    {
                                        // Adjusts i so that, once the loop adds iSkip (2), the
                                        // scan resumes rowSkip - stateCount[2] rows further on;
                                        // setting j to maxJ - 1 ends this row.
                                        i += rowSkip - stateCount[2] - 2;
                                        j = maxJ - 1;
                                    }
                                }
                                stateCount[0] = 0;
                                stateCount[1] = 0;
                                stateCount[2] = 0;
                                stateCount[3] = 0;
                                stateCount[4] = 0;
                                currentState = 0;
                            } else
                            {
                                // When there is no pattern, the last set, unset and set runs
                                // become runs 0 to 2, and the current unset pixel starts run 3
                                // with a count of 1, so overlapping patterns are still found.
                                stateCount[0] = stateCount[2];
                                stateCount[1] = stateCount[3];
                                stateCount[2] = stateCount[4];
                                stateCount[3] = 1;
                                stateCount[4] = 0;
                                currentState = 3;
                            }
                        } else
                        {
                            stateCount[0] = stateCount[2];
                            stateCount[1] = stateCount[3];
                            stateCount[2] = stateCount[4];
                            stateCount[3] = 1;
                            stateCount[4] = 0;
                            currentState = 3;
                        }
                    } else
                    {
                        // An unset pixel after run 0 or run 2 starts run 1 or run 3.
                        currentState++;
                        stateCount[currentState]++;
                    }
                } else
                {
                    stateCount[currentState]++;
                }
                j++;
            } while(true);
            // A pattern whose run 4 reaches the right edge is tested with maxJ as its end.
            if(foundPatternCross(stateCount))
            {
                boolean confirmed = handlePossibleCenter(stateCount, i, maxJ);
                if(confirmed)
                {
                    // After a hit at the end of a row, the next step is the length of run 0.
                    iSkip = stateCount[0];
                    if(hasSkipped)
                        done = centersAreConfirmed();
                }
            }
            i += iSkip;
        } while(true);
        FinderPattern bestPatterns[] = selectBestPatterns();
        ResultPoint.orderBestPatterns(bestPatterns);
        return new FinderPatternInfo(bestPatterns);
    }

    /**
     * Takes the column from the run end j, cross-checks vertically in that column with the center
     * run length as the limit, then cross-checks horizontally in the row found, and needs both
     * checks to pass. The module size is the total divided by 7, so runs totalling 21 give 3.0.
     * The first candidate for which aboutEquals holds is replaced by its combineEstimate result.
     * If there is none, a new FinderPattern (column, row) is appended and the callback, if set, is
     * told. The method returns true whenever both checks pass.
     */
    protected final boolean handlePossibleCenter(int stateCount[], int i, int j)
    {
        boolean found = false;
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        float centerJ = centerFromEnd(stateCount, j);
        float centerI = crossCheckVertical(i, (int)centerJ, stateCount[2], stateCountTotal);
        if(!Float.isNaN(centerI))
        {
            float checkedCenterJ = crossCheckHorizontal((int)centerJ, (int)centerI, stateCount[2], stateCountTotal);
            if(!Float.isNaN(checkedCenterJ))
            {
                float estimatedModuleSize = (float)stateCountTotal / 7F;
                for(int index = 0; index < possibleCenters.size(); index++)
                {
                    FinderPattern center = (FinderPattern)possibleCenters.get(index);
                    if(!center.aboutEquals(estimatedModuleSize, centerI, checkedCenterJ))
                        continue;
                    possibleCenters.set(index, center.combineEstimate(centerI, checkedCenterJ, estimatedModuleSize));
                    found = true;
                    break;
                }

                if(!found)
                {
                    FinderPattern point = new FinderPattern(checkedCenterJ, centerI, estimatedModuleSize);
                    possibleCenters.add(point);
                    if(resultCallback != null)
                        resultCallback.foundPossibleResultPoint(point);
                }
                found = true;
            }
        }
        return found;
    }

    /** Puts the module sizes furthest from the average first. */
    private static final class FurthestFromAverageComparator implements Comparator
    {

        private final float average;

        FurthestFromAverageComparator(float average)
        {
            this.average = average;
        }

        /**
         * Distances are compared in reverse so that the further center sorts first; equal
         * distances return 0, and Collections.sort keeps such ties in their earlier order.
         */
        public int compare(Object center1, Object center2)
        {
            float dA = Math.abs(((FinderPattern)center2).getEstimatedModuleSize() - average);
            float dB = Math.abs(((FinderPattern)center1).getEstimatedModuleSize() - average);
            return dA < dB ? -1 : dA == dB ? 0 : 1;
        }
    }

    /** Puts the most often found first, then the module sizes closest to the average. */
    private static final class CenterComparator implements Comparator
    {

        private final float average;

        CenterComparator(float average)
        {
            this.average = average;
        }

        /**
         * A higher getCount sorts first; on equal counts, the module size nearer the mean sorts
         * first.
         */
        public int compare(Object center1, Object center2)
        {
            FinderPattern a = (FinderPattern)center1;
            FinderPattern b = (FinderPattern)center2;
            if(b.getCount() != a.getCount())
                return b.getCount() - a.getCount();
            float dA = Math.abs(b.getEstimatedModuleSize() - average);
            float dB = Math.abs(a.getEstimatedModuleSize() - average);
            return dA < dB ? 1 : dA == dB ? 0 : -1;
        }
    }
}
