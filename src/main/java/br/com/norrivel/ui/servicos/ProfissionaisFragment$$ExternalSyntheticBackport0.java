/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.norrivel.ui.servicos;

public final class ProfissionaisFragment$$ExternalSyntheticBackport0 {}
