package ch.welrorel.nukimas2.view;

/**
 * Has no members, so it adds no state or behaviour.
 */
class JLogArea$1 {}
