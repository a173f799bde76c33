/*
 * Receives touch-start and touch-end notifications from Carousel.
 */
package it.taldalor.utility.carousel;

public interface ICarousel {
    void actionUp();
    void actionDown();
}
