/*
 * Three named int constants that callers can use instead of the raw values.
 */
package app.friends;

public final class StringIdTable {
   public static final int stringA = 2132017152;

   public static final int stringB = 2132017160;

   public static final int stringC = 2132017161;
}
