/*
 * Stand-in for the platform's AfterBuildQueryParemeterEventArgs: raised once the source query of a
 * push is built; the code reads nothing from it.
 */
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
