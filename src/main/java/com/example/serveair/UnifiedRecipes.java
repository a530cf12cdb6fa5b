/*
 * Feeds every entry of Spec.LIST to BenchRecipes.register with a fixed 30 and count 1, prefixing
 * each id with the serveair namespace.
 */
package com.example.serveair;

import com.example.servearms.BenchRecipes;

/** Registers every craft spec with the bench recipes. */
public final class UnifiedRecipes
{
    public static void register()
    {
        for (Spec.Craft c : Spec.LIST)
        {
            BenchRecipes.register(30, "serveair:" + c.id(), 1, c.kind().ru(), c.country(), c.cost());
        }
    }
}
