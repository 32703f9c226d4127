/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.norrivel.ui.admin;

public final class TarefasFragment$$ExternalSyntheticBackport0 {}
