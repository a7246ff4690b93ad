package GardeZa;

import java.util.List;

/**
 * Compares the children of an overload group with the arguments of a node, as
 * AbstractNamedNode.sameChildren does for two nodes.
 */
class NodeMatcher {

  /**
   * Tests if the group's children and the node's arguments are the same, one by one and in order.
   */
  public static boolean sameChildren(OverloadGroup group, JoinKey node) throws Exception {
    List<StepCursor> thisa = group.getArguments();
    List<StepCursor> thisb = node.getArguments();
    // getArguments never gives null, so a node without arguments never matches
    if (thisb == null) {
      return false;
    }
    if (thisa.size() != thisb.size()) {
      return false;
    }
    for (int i = 0; i < thisa.size(); i++) {
      if (!thisa.get(i).isSameAs(thisb.get(i))) {
        return false;
      }
    }

    return true;
  }
}
