package lib.base.core.config;

/**
 * Stand-in for the outside library's base class of config holders, which is not in the tree.
 * HudLayout extends it and uses none of its members.
 */
public abstract class ConfigBase {
}
