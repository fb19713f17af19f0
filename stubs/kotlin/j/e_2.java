/*
 * Stand-in for an R8-renamed, empty Kotlin base class of kotlin.j.f.
 */
package kotlin.j;

class e_2 {}
