// Stand-in for WorldGuard's StateFlag: a flag that a region query tests.
package com.sk89q.worldguard.protection.flags;

public record StateFlag(String name) {
}
