package pt.garsadex.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.garsadex.service.CrownService;

/** The Crown Chest: using it opens the treasury board. */
public class CrownChestBlock extends Block {
  public CrownChestBlock(Properties properties) {
    super(properties);
  }

  /** On the server, opens the board for the player at this chest; the client only swings. */
  @Override
  protected InteractionResult useWithoutItem(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
    // Only the server opens the board, so a use is never handled twice.
    if (player instanceof ServerPlayer serverPlayer) {
      CrownService.openBoard(serverPlayer, pos);
    }
    // The client reports success so the hand swings; the server only consumes the use.
    return InteractionResult.sidedSuccess(level.isClientSide());
  }
}
