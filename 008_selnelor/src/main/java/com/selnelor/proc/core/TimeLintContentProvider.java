package com.selnelor.proc.core;

/**
 * The chart tree of the timeline parameters: the input is a list of groups, each group a list of
 * TimeLineSetting curves; lists of lists as for the bind relation tree.
 */
public class TimeLintContentProvider extends ProcTabContentProvider
{
}
