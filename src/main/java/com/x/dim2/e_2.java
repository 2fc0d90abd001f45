/*
 * Declares an empty final class with no members.
 */
package com.x.dim2;

public final class e_2
{
}
