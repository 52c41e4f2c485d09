/*
 * Keeps composable lambdas as fixed object properties, so one instance can be passed to any
 * matching slot: a lazy-list item, a grid item, an icon slot or a row. Four of them call
 * SectionHeader with the same 16/20/10 dp inset. One builds a titled header with a source note,
 * two draw CardSkeleton placeholders, and two fill icon and button slots. None of them holds
 * state.
 */
package com.example.phonepresentation.obsidian.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.phonepresentation.obsidian.palette.palette

// Shared composable lambdas used by the home page (section headers, skeleton grid, button contents).
@Suppress("unused", "ObjectPropertyName", "KotlinRedundantDiagnosticSuppress")
internal object ComposableSingletonsNewHomePage {

    internal val lambda_245492752: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionHeader(
                text = "Продолжить просмотр",
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 10.dp),
            )
        }

    internal val lambda_1277092903: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionHeader(
                text = "Новинки",
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 10.dp),
            )
        }

    internal val lambda_1453421160: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionHeader(
                text = "Популярное",
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 10.dp),
            )
        }

    /**
     * This "popular worldwide" header adds a smaller secondary line crediting TMDB;
     * lambda_1205578766 shows the same title without that credit.
     */
    internal val lambda_1629749417: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // fillMaxWidth gives SpaceBetween room to push the credit to the right edge. The 16 dp
            // end inset mirrors the start inset, so both texts stay inside the same margins.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "Популярно в мире",
                    color = palette.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "по данным TMDB",
                    color = palette.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }

    internal val lambda_1205578766: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionHeader(
                text = "Популярно в мире",
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 10.dp),
            )
        }

    /**
     * Grid item content that ignores its index and draws one placeholder card, the same 110 by 204
     * dp size used in lambda_2101463511.
     */
    internal val lambda_1307840420: @Composable LazyGridItemScope.(Int) -> Unit =
        @Composable { _ -> CardSkeleton(width = 110.dp, height = 204.dp) }

    internal val lambda_2101463511: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The fixed height matches three card rows: 3 × 204 dp plus two 10 dp gaps is 632 dp.
            // A smaller value would clip the bottom row, and a horizontal lazy grid needs a
            // bounded height to split into rows.
            LazyHorizontalGrid(
                rows = GridCells.Fixed(3),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.height(632.dp),
            ) {
                // Nine items over three rows give three columns. Keys run from tmdb_sk_0 to
                // tmdb_sk_8 and must stay distinct, because lazy layouts reject duplicate keys.
                items(9, key = { "tmdb_sk_$it" }) { CardSkeleton(width = 110.dp, height = 204.dp) }
            }
        }

    internal val lambda_380017954: @Composable () -> Unit =
        @Composable {
            // The content description lets screen readers announce this icon-only control as
            // "Избранное" (favorites).
            Icon(Icons.Default.FavoriteBorder, "Избранное", Modifier.size(20.dp))
        }

    internal val lambda_760694253: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon's description is null because the "Смотреть" (watch) label next to it
            // already names the action. The 6 dp spacer separates icon and label within the row.
            Icon(Icons.Default.PlayArrow, null, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text("Смотреть", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
}
