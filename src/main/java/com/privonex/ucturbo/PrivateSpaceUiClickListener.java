/*
 * Click handler that keeps the selection, index, tile, file and action captured when it was built,
 * and passes them with the clicked view to PrivateSpaceUi.handleClick.
 */
package com.privonex.ucturbo;

import android.view.View;

import java.io.File;

public final class PrivateSpaceUiClickListener implements View.OnClickListener {
   public final PrivateSpaceUi ui;
   public final PrivateSpaceUi.Sel selection;
   public final int index;
   public final PrivateSpaceUi.Tile tile;
   public final File file;
   public final Runnable action;

   /**
    * Stores every argument as given, with no checks, including null.
    */
   public PrivateSpaceUiClickListener(PrivateSpaceUi privateSpaceUi, PrivateSpaceUi.Sel selection, int i, PrivateSpaceUi.Tile tile, File file, Runnable runnable) {
      this.ui = privateSpaceUi;
      this.selection = selection;
      this.index = i;
      this.tile = tile;
      this.file = file;
      this.action = runnable;
   }

   @Override
   public final void onClick(View view) {
      PrivateSpaceUi.handleClick(this.ui, this.selection, this.index, this.tile, this.file, this.action, view);
   }
}
