/*
 * Declares an empty package-private class with no members.
 */
package eu.valriza.tools.torch.tools;

class EmptyStub
{
} // EmptyStub
