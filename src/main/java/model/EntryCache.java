package model;

/** The cache slot of a SelectionItem; nothing in the code fills or reads it yet. */
public final class EntryCache
{
}
