package ima.controller;

/**
 * A contract as an element of a relation list ("Vertraege", "Buendel"): a single contract or a
 * bundle, both of them Contracts.
 */
public interface Contract_simple
{
}
