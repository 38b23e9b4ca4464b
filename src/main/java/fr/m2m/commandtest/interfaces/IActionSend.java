/*
 * Subtype of IAction that adds no methods.
 */
package fr.m2m.commandtest.interfaces;

public interface IActionSend<Result, Param> extends IAction<Result, Param> {
}
