package GardeZa;

/**
 * Adds no members, reusing ControlFrameBase unchanged under its own type.
 */
class EmptyStage extends ControlFrameBase {}
