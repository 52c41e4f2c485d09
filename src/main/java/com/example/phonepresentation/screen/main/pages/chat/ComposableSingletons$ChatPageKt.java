/*
 * Holds five composable lambdas for the chat page, each built once in the static initializer and
 * returned by a getter, so every call gets the same instance. Each lambda wraps one static content
 * method that draws an Icon or a placeholder Text in the palette's secondary text color. Every
 * content method records source information and runs its body only when the changed flags or the
 * composer require it. While tracing is active, it brackets that body with trace events.
 */
package com.example.phonepresentation.screen.main.pages.chat;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material.icons.filled.TheatersKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.unit.TextUnitKt;

import com.example.phonepresentation.PaletteKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * INSTANCE, made in the static block, is the single shared object; the lambdas live in static
 * fields.
 */
public final class ComposableSingletons$ChatPageKt {
   public static final ComposableSingletons$ChatPageKt INSTANCE;
   /**
    * Assigned once in the static block and read only through the matching getter.
    */
   private static Function2<Composer, Integer, Unit> attachMovieIcon;
   private static Function2<Composer, Integer, Unit> inputPlaceholder;
   private static Function2<Composer, Integer, Unit> searchPlaceholder;
   private static Function2<Composer, Integer, Unit> removeMovieIcon;
   private static Function2<Composer, Integer, Unit> removeReplyIcon;

   // Icon of the "attach movie" button.
   static final Unit attachMovieIconContent(Composer composer, int changed) {
      // Runs before the skip check, so source information is recorded even when the body is
      // skipped.
      ComposerKt.sourceInformation(composer, "C174@7404L98:ChatPage.kt#32aioc");
      // Example: changed = 2 gives (2 & 3) == 2 and passes false, so the composer may skip and
      // skipToGroupEnd keeps the earlier content. With changed = 0, true is passed and the body
      // runs.
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         // Start and end events are emitted only while tracing, within the same branch, so they
         // stay paired.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2059149679, changed, -1,
                  "com.example.phonepresentation.screen.main.pages.chat.ComposableSingletons$ChatPageKt.lambda$-2059149679.<anonymous> (ChatPage.kt:174)");
         }
         // Filled theaters icon with a fixed content description and the secondary text color.
         IconKt.Icon_ww6aTOc(TheatersKt.getTheaters(Icons.Filled.INSTANCE),
               "\u041f\u0440\u0438\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0444\u0438\u043b\u044c\u043c", null,
               PaletteKt.getPalette().getTextSecondary_0d7_KjU(), composer, 3120, 4);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      // Unit is returned to fit the Function2 type the lambda is built from.
      return Unit.INSTANCE;
   }

   // Placeholder of the message input field.
   static final Unit inputPlaceholderContent(Composer composer, int changed) {
      ComposerKt.sourceInformation(composer, "C180@7720L74:ChatPage.kt#32aioc");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-598546123, changed, -1,
                  "com.example.phonepresentation.screen.main.pages.chat.ComposableSingletons$ChatPageKt.lambda$-598546123.<anonymous> (ChatPage.kt:180)");
         }
         // Fixed placeholder text at 14 sp in the secondary text color; other style arguments are
         // null or zero.
         TextKt.Text__4IGK_g("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0432 \u0447\u0430\u0442...", null,
               PaletteKt.getPalette().getTextSecondary_0d7_KjU(), TextUnitKt.getSp(14), null, null, null, 0L, null,
               null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   }

   // Placeholder of the movie search field in the picker.
   static final Unit searchPlaceholderContent(Composer composer, int changed) {
      ComposerKt.sourceInformation(composer, "C233@10157L69:ChatPage.kt#32aioc");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1873100447, changed, -1,
                  "com.example.phonepresentation.screen.main.pages.chat.ComposableSingletons$ChatPageKt.lambda$1873100447.<anonymous> (ChatPage.kt:233)");
         }
         // Same text call as the input placeholder but without a getSp size, so only the color is
         // set here.
         TextKt.Text__4IGK_g("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0444\u0438\u043b\u044c\u043c\u0430 \u0438\u043b\u0438 \u0441\u0435\u0440\u0438\u0430\u043b\u0430...",
               null, PaletteKt.getPalette().getTextSecondary_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L,
               0, false, 0, 0, null, null, composer, 390, 0, 131066);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   }

   // Icon of the "remove attached movie" button.
   static final Unit removeMovieIconContent(Composer composer, int changed) {
      ComposerKt.sourceInformation(composer, "C330@14157L91:ChatPage.kt#32aioc");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(818480402, changed, -1,
                  "com.example.phonepresentation.screen.main.pages.chat.ComposableSingletons$ChatPageKt.lambda$818480402.<anonymous> (ChatPage.kt:330)");
         }
         // Same icon call as attachMovieIconContent, with the filled close image and its own
         // description string.
         IconKt.Icon_ww6aTOc(CloseKt.getClose(Icons.Filled.INSTANCE),
               "\u0423\u0431\u0440\u0430\u0442\u044c \u0444\u0438\u043b\u044c\u043c", null,
               PaletteKt.getPalette().getTextSecondary_0d7_KjU(), composer, 3120, 4);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   }

   // Icon of the "remove reply" button.
   static final Unit removeReplyIconContent(Composer composer, int changed) {
      ComposerKt.sourceInformation(composer, "C364@15418L91:ChatPage.kt#32aioc");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1822990748, changed, -1,
                  "com.example.phonepresentation.screen.main.pages.chat.ComposableSingletons$ChatPageKt.lambda$-1822990748.<anonymous> (ChatPage.kt:364)");
         }
         // Same close icon as removeMovieIconContent, told apart only by its content description
         // string.
         IconKt.Icon_ww6aTOc(CloseKt.getClose(Icons.Filled.INSTANCE),
               "\u0423\u0431\u0440\u0430\u0442\u044c \u043e\u0442\u0432\u0435\u0442", null,
               PaletteKt.getPalette().getTextSecondary_0d7_KjU(), composer, 3120, 4);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   }

   /**
    * Getter names embed the lambda key, with an underscore in place of the minus sign, so this one
    * pairs with key -2059149679.
    */
   public final Function2<Composer, Integer, Unit> getLambda$_2059149679$phonePresentation_release() {
      return attachMovieIcon;
   }

   public final Function2<Composer, Integer, Unit> getLambda$_598546123$phonePresentation_release() {
      return inputPlaceholder;
   }

   public final Function2<Composer, Integer, Unit> getLambda$1873100447$phonePresentation_release() {
      return searchPlaceholder;
   }

   public final Function2<Composer, Integer, Unit> getLambda$818480402$phonePresentation_release() {
      return removeMovieIcon;
   }

   /**
    * Each getter returns its static field as is; the static block assigns every field during class
    * initialization.
    */
   public final Function2<Composer, Integer, Unit> getLambda$_1822990748$phonePresentation_release() {
      return removeReplyIcon;
   }

   static {
      // INSTANCE is created first; each lambda below pairs a key, a false flag and a method
      // reference to its content method.
      INSTANCE = new ComposableSingletons$ChatPageKt();
      // Its key equals the one passed to traceEventStart in attachMovieIconContent.
      attachMovieIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(
         -2059149679,
         false,
         (Function2<Composer, Integer, Unit>) ComposableSingletons$ChatPageKt::attachMovieIconContent
      );
      inputPlaceholder = (Function2) ComposableLambdaKt.composableLambdaInstance(
         -598546123,
         false,
         (Function2<Composer, Integer, Unit>) ComposableSingletons$ChatPageKt::inputPlaceholderContent
      );
      searchPlaceholder = (Function2) ComposableLambdaKt.composableLambdaInstance(
         1873100447,
         false,
         (Function2<Composer, Integer, Unit>) ComposableSingletons$ChatPageKt::searchPlaceholderContent
      );
      // Same construction on two lines; the key and content method match removeMovieIconContent.
      removeMovieIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(818480402, false,
         (Function2<Composer, Integer, Unit>) ComposableSingletons$ChatPageKt::removeMovieIconContent);
      removeReplyIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(
         -1822990748,
         false,
         (Function2<Composer, Integer, Unit>) ComposableSingletons$ChatPageKt::removeReplyIconContent
      );
   }
}
