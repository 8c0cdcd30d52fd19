/*
 * Holds this package's C2D_MESSAGE permission name as a nested string constant.
 */
package com.dornelor.dicecast;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE="com.dornelor.dicecast.permission.C2D_MESSAGE";
	}
}
