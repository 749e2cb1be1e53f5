/* Makes Glide's annotation processor generate GlideApp for the library. */
package com.fenvitor.player.library;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class PlayerGlideModule extends AppGlideModule {
}
