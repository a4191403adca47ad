/*
 * Range checks for moving an item at a zero-based index within a list of a given size.
 */
package ru.talvovan.saharprom.utils;

public class MoveInListActionHelper {


    /**
     * Valid means 0 <= currentIndex < listSize, so an empty list never has a valid index.
     */
    public static boolean indexesValid(int currentIndex , int listSize)
    {
        return !(
             (currentIndex < 0) ||
             (listSize <= 0) ||
             (currentIndex >= listSize)
        );
    }

    public static boolean canMoveIndexToStart(int currentIndex , int listSize)
    {
        return canMoveIndexUp(currentIndex , listSize);
    }

    /**
     * The first item cannot move up and the last cannot move down; the to-start and to-end checks
     * reuse these two.
     */
    public static boolean canMoveIndexUp(int currentIndex , int listSize)
    {
        if (!indexesValid(currentIndex,listSize)) return false;

        return (currentIndex > 0);
    }

    public static boolean canMoveIndexDown(int currentIndex , int listSize)
    {
        if (!indexesValid(currentIndex,listSize)) return false;

        return (currentIndex < listSize - 1 );
    }

    public static boolean canMoveIndexToEnd(int currentIndex , int listSize)
    {
        return canMoveIndexDown(currentIndex,listSize);
    }
}
