/*
 * Stores the three given arrays by reference, with no copies or length checks; final fixes only
 * the references, so their contents can still change.
 */
package com.dornelia.util;

public final class ScalarMeasurementPrimitiveList
{
    public final String[]  measurementIds;
    public final double[]  measurementValues;
    public final int[] measurementStatuses;

    public ScalarMeasurementPrimitiveList(String[] ids, double[] values, int[] statuses)
    {
        this.measurementIds = ids;
        this.measurementValues = values;
        this.measurementStatuses = statuses;
    }
}
