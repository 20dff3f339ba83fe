// Stand-in for the fake-player library's ServerPlayerInterface, which every server player implements.
package carpet.fakes;

import carpet.helpers.EntityPlayerActionPack;

public interface ServerPlayerInterface {
    EntityPlayerActionPack getActionPack();
}
