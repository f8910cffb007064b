// Stand-in for WorldEdit's Location: the position a region query is asked about.
package com.sk89q.worldedit.util;

public record Location(double x, double y, double z) {
}
