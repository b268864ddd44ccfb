package interaction

/** What a gesture handler hands its touch events to. */
interface HandlerDelegate
