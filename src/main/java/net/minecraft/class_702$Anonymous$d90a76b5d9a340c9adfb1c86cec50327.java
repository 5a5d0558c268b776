package net.minecraft;

/**
 * The class of class_702's static lock object. It adds nothing; its instance is used only as the
 * monitor in synchronizeParticleAdds.
 */
class class_702$Anonymous$d90a76b5d9a340c9adfb1c86cec50327 {
}
