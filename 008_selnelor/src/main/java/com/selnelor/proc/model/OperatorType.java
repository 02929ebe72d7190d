/*
 * Lists eight operator kinds, both logical and comparison, as enum constants.
 */
package com.selnelor.proc.model;

public enum OperatorType {
	And,Or,Changed,UNChanged,UnEquals,Equals,LargerThan,LessThan
}
